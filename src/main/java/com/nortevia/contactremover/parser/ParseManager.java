/*
 * Turns server response strings into state on the shared ApplicationData instance, returning
 * nothing. parseLatestApplicationResponse streams a flat JSON object with JsonReader. It stores
 * the response code and version, and joins an image URL, a store package name and a type into one
 * separator-delimited string. parseAppListResponse reads a JSON object with a code and, on
 * Success, appends one LPSApplication per list entry whose package differs from the running app.
 * Both methods set ServerError on empty input or on any exception. The two DOM helpers read the
 * first child value of a node, or of the first matching descendant element.
 */
package com.nortevia.contactremover.parser;

import android.util.JsonReader;
import android.util.JsonToken;

import com.nortevia.contactremover.custom.AppDebugLog;
import com.nortevia.contactremover.data.AppConstant;
import com.nortevia.contactremover.data.ApplicationData;
import com.nortevia.contactremover.data.LPSApplication;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ParseManager {

    /**
     * Charset name used both to encode the response string to bytes and to decode it again in the
     * reader, so characters survive the round trip.
     */
    private static final String CHARSET = "UTF8";

    /**
     * Keys of the app-list response: an array under applist whose entries carry these fields.
     */
    private static final String TAG_LPS_APP_LIST = "applist";
    private static final String TAG_LPS_APP_ID = "id";
    private static final String TAG_LPS_APP_TITLE = "title";
    private static final String TAG_LPS_APP_DESC = "desc";
    private static final String TAG_LPS_APP_URL = "url";
    private static final String TAG_LPS_APP_PKG = "package";
    private static final String TAG_LPS_APP_ICON = "icon_image";

    /**
     * Keys of the latest-application response; code is also read from the app-list response.
     */
    private static final String TAG_APP_STORE_URL = "appPkgName";
    private static final String TAG_APP_IMG_URL = "appImgUrl";
    private static final String TAG_APP_TYPE = "appType";
    private static final String TAG_APP_VERSION = "version";
    private static final String TAG_CODE="code";

    /**
     * Returns the value of the node's first child, which for an element holding only text is that
     * text. Returns an empty string when the node has no children. Per DOM, the value is null if
     * that first child is itself an element.
     */
    public static String getNodeFinalValue(Node node) {
        String val = "";
        if (node.getChildNodes().getLength() > 0) {
            val = node.getChildNodes().item(0).getNodeValue();
        }
        return val;
    }

    /**
     * Searches all descendants of parent for nodeName and takes the first match in document order,
     * returning its first child's value. Returns an empty string when nothing matches. A matched
     * element must have a child node, because getFirstChild is dereferenced directly.
     */
    public static String getValueForNode(Element parent, String nodeName) {
        String val = "";

        NodeList nodeList = parent.getElementsByTagName(nodeName);
        if (nodeList.getLength() > 0) {
            val = nodeList.item(0).getFirstChild().getNodeValue();
        }
        return val;
    }

    /**
     * Results are written to the shared ApplicationData instead of being returned; callers read
     * the response code and latestAppContent from there afterwards.
     */
    public static void parseLatestApplicationResponse(String newdata, Object obj) {
        AppDebugLog.println("response in  parseUpdateContentResponse : " + newdata);
        if(newdata.length() > 0) {
            try {
                ApplicationData appData = ApplicationData.getSharedInstance();
                // Reading json
                InputStream in = new ByteArrayInputStream(newdata.getBytes(CHARSET));
                // JsonReader consumes a Reader, so the string is re-encoded to bytes and wrapped.
                // Using the same charset on both sides keeps non-ASCII text intact.
                InputStreamReader inReader = new InputStreamReader(in, CHARSET);
                JsonReader jsonReader = new JsonReader(inReader);
                // These defaults apply when a key is absent: empty image and store parts, and
                // DEVICE_ALL as the type. The joined string therefore always has three fields.
                String mainObjName = "", imgUrl = "", storeUrl = "" ;
                int type = AppConstant.DEVICE_ALL;
                // The top level must be an object; any other token throws and the catch reports it
                // as ServerError.
                jsonReader.beginObject();
                while (jsonReader.hasNext()) { //to check if we have more data to read into
                    mainObjName = jsonReader.nextName(); //read variable name
                    AppDebugLog.println("mainObjName In While : " + mainObjName);
                    // null values fall through to skipValue()
                    if (mainObjName.equalsIgnoreCase(TAG_CODE) && jsonReader.peek() != JsonToken.NULL) {
                        int responseCode = jsonReader.nextInt();
                        // The integer is used as an index into the enum's declaration order, so 0
                        // maps to the first constant. A value outside that range throws, and the
                        // request ends as ServerError.
                        appData.setResponseCode(AppConstant.HTTPResponseCode.values()[responseCode]);
                    } else if (mainObjName.equalsIgnoreCase(TAG_APP_VERSION) && jsonReader.peek() != JsonToken.NULL) {
                        appData.appVersionContent = jsonReader.nextString();
                    } else if (mainObjName.equalsIgnoreCase(TAG_APP_IMG_URL)) {
                        // The relative path from the response is appended to a fixed host prefix.
                        // These three keys are not checked for JSON null, so a null value here
                        // throws and leads to ServerError.
                        imgUrl = "http://ads.example/crossappad" + jsonReader.nextString();
                    } else if (mainObjName.equalsIgnoreCase(TAG_APP_STORE_URL)) {
                        storeUrl = jsonReader.nextString();
                    } else if (mainObjName.equalsIgnoreCase(TAG_APP_TYPE)) {
                        type = jsonReader.nextInt();
                    } else {
                        // Skipping consumes the whole value, including nested objects or arrays,
                        // so the reader stays positioned on the next name.
                        jsonReader.skipValue();
                    }
                }
                jsonReader.endObject();
                AppDebugLog.println("AppVersionContent in parseUpdateContentResponse : " + appData.appVersionContent);

                // The field is reset before appending so no earlier result is kept. For example,
                // with storeUrl "pkg.x" and type 1 the result is the image URL, SEPERATOR, pkg.x,
                // SEPERATOR, 1, concatenated in that order.
                appData.latestAppContent = "";
                appData.latestAppContent += imgUrl+AppConstant.SEPERATOR+storeUrl+AppConstant.SEPERATOR+type;

                AppDebugLog.println("latestAppContent in  parseUpdateContentResponse : " +appData.latestAppContent);
                appData.setLatestApplication(appData.latestAppContent);
            } catch (Exception e) {
                e.printStackTrace();
                AppDebugLog.println("exception in  parseUpdateContentResponse : " + e.getLocalizedMessage());
                ApplicationData.getSharedInstance().setResponseCode(AppConstant.HTTPResponseCode.ServerError);
            }
        }else{
            // An empty body is treated as a server error.
            ApplicationData appData = ApplicationData.getSharedInstance();
            appData.setResponseCode(AppConstant.HTTPResponseCode.ServerError);
        }
    }


    /**
     * Appends to the shared list without clearing it first, so a second successful call adds the
     * same apps again. Null or empty input yields ServerError.
     */
    public static void parseAppListResponse(String newdata) {
        AppDebugLog.println("response in  parseAppListResponse : " + newdata);
        if (newdata !=null && newdata.length() > 0) {
            try {
                ApplicationData appData = ApplicationData.getSharedInstance();
                JSONObject jsonObj = new JSONObject(newdata);
                int responseCode = jsonObj.getInt(TAG_CODE);
                // Same enum-index mapping as in the latest-application parser: an out-of-range
                // code throws and ends as ServerError.
                appData.setResponseCode(AppConstant.HTTPResponseCode.values()[responseCode]);

                AppDebugLog.println("responseCode in  parseAppListResponse : " + responseCode + " : " + appData.getResponseCode());
                // The array is read only for Success; other codes leave the list untouched.
                if(appData.getResponseCode() == AppConstant.HTTPResponseCode.Success) {
                    // Getting JSON Array node
                    JSONArray appList = jsonObj.getJSONArray(TAG_LPS_APP_LIST);
                    // looping through All Apps
                    for (int i = 0; i < appList.length(); i++) {
                        JSONObject appObj = appList.getJSONObject(i);

                        String packageName = appObj.getString(TAG_LPS_APP_PKG);
                        String currentAppPkg = appData.getContext().getPackageName();
                        // The case-insensitive match drops the entry for the app that is running,
                        // so it never lists itself.
                        if(!packageName.equalsIgnoreCase(currentAppPkg)) {

                            LPSApplication lpsApp = new LPSApplication();
                            // The id arrives as a string and is parsed here. A non-numeric id
                            // throws and aborts the whole list through the catch.
                            lpsApp.setId(Integer.parseInt(appObj.getString(TAG_LPS_APP_ID)));
                            lpsApp.setTitle(appObj.getString(TAG_LPS_APP_TITLE));
                            lpsApp.setDescription(appObj.getString(TAG_LPS_APP_DESC));
                            lpsApp.setPackageName(packageName);
                            lpsApp.setAppUrl(appObj.getString(TAG_LPS_APP_URL));
                            // The icon field is a relative path joined to a fixed server prefix.
                            lpsApp.setAppIconUrl("http://www.vendor.example/QuickContact/" +appObj.getString(TAG_LPS_APP_ICON));
                            
                            appData.getLpsApplications().add(lpsApp);
                        }
                    }
                }
            } catch (Exception e) {
                // Clearing on failure drops entries appended before the failing one, so no partial
                // list survives.
                e.printStackTrace();
                AppDebugLog.println("exception in  parseAppListResponse : " + e.getLocalizedMessage());
                ApplicationData.getSharedInstance().setResponseCode(AppConstant.HTTPResponseCode.ServerError);
                ApplicationData.getSharedInstance().getLpsApplications().clear();
            }
        }else{
            // Null or empty input is treated as a server error.
            ApplicationData appData = ApplicationData.getSharedInstance();
            appData.setResponseCode(AppConstant.HTTPResponseCode.ServerError);
        }
    }



}

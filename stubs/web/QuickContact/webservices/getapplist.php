{"code":1,"applist":[
{"id":"1","title":"Quick Notes","desc":"Write short notes fast.","url":"https://play.example/store/apps/details?id=com.example.notes","package":"com.example.notes","icon_image":"images/notes.png"},
{"id":"2","title":"Weather Today","desc":"The forecast at a glance.","url":"https://play.example/store/apps/details?id=com.example.weather","package":"com.example.weather","icon_image":"images/weather.png"},
{"id":"3","title":"Bright Light","desc":"A simple flashlight.","url":"https://play.example/store/apps/details?id=com.example.flashlight","package":"com.example.flashlight","icon_image":"images/flashlight.png"},
{"id":"4","title":"Contact Remover","desc":"This app itself; left out of the list.","url":"https://play.example/store/apps/details?id=com.nortevia.contactremover","package":"com.nortevia.contactremover","icon_image":"images/contactremover.png"}
]}

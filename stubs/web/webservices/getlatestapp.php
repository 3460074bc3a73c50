{"code":1,"version":"1.1","appImgUrl":"/images/promo.png","appPkgName":"com.example.promoapp","appType":3}

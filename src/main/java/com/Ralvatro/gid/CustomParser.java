package com.Ralvatro.gid;

public class CustomParser {
    String Url;
    CustomParser(String url){
        this.Url=url;
    }
    String getactualurl(){
        String result="";
        /*Looks for imgurl from the A url parameter, Example of value: (/imgres?imgurl=http://images.example/picture.jpg&imgrefurl=http://page.example/gallery.htm&...)*/
        if(Url.contains("imgurl=")){
            int startindex=Url.indexOf("imgurl=");
            // The value ends before the "&imgrefurl=" after it, else at the next "&" or the end.
            int endindex=Url.indexOf("imgrefurl=",startindex)-1;
            if(endindex<0) endindex=Url.indexOf("&",startindex);
            if(endindex<0) endindex=Url.length();
            result= Url.substring(startindex+7,endindex);
        }
        return result;
    }
}

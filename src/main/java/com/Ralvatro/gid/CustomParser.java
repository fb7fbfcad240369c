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
            String source=new String(Url);
            int startindex=source.indexOf("imgurl=");
            // If "imgrefurl=" is absent, endindex is -1 and substring throws.
            int endindex=source.indexOf("imgrefurl=");
            result= source.substring(startindex+7,endindex-1);
        }
        return result;
    }
}

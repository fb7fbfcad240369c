/*
 * Holds one image result: a thumbnail URL loaded into previews, a full-size URL used for saving
 * and viewing, and a title, all starting as empty strings.
 */
package com.Ralvatro.gid;

public class GoogleImageBean
{
	String thumbUrl = "";
	String actualUrl = "";
	String title = "";

	public String getThumbUrl()
	{
		return thumbUrl;
	}

	public String getActualUrl()
	{
		return actualUrl;
	}

	public void setThumbUrl(String url)
	{
		thumbUrl = url;
	}

	public void setActualUrl(String url)
	{
		actualUrl = url;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}
}

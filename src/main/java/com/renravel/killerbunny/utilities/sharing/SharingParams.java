/*
 * Plain holder of share texts, link and image, read field by field by the share utility.
 */
package com.renravel.killerbunny.utilities.sharing;

public class SharingParams
{
	public String email_subject;
	public String url;
	public String twitter_message;
	public String facebook_message;
	public String facebook_image;
	public String facebook_name;
	public String email_message;
}

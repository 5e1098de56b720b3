/*
 * Plain holder for a user's id, names, contact details and password string.
 */
package com.quavenix.robinmanage.model;

public class User {
	public int user_id;
	public String user_name;
	public String nickname;
	public String email;
	public String tel;
	public String pwdString;
}

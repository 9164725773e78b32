package com.cisco.dft.oauth.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Validate {

	public enum AuthStatusCode {
		/**
		 * Username field Empty status
		 */
		NameEmpty, 
		/**
		 * Password field Empty status
		 */
		PWDEmpty, 
		/**
		 * PWD field invalid Character status
		 */
		PWDINVALIDCHAR, 
		/**
		 * PWD field invalid length status
		 */
		PWD_INVALID_LENGTH, 
		/**
		 * PWD field with out Upper, Lower and Number
		 */
		PWD_NO_LOWER_UPPER_NUMBER,
		/**
		 * Valid Username and Password
		 */
		USERNAME_PWD_VALID, 
	}

	/**
	 * Method validates the Username field
	 * @param val Username entered by user
	 * @return String
	 */
	public static String validateUserName(String val) {
		// A null value throws here; only an empty string counts as missing, so whitespace passes.
		String errorMsg = "";
		if (val.length() == 0) {
			errorMsg = "Enter UserName";
		}
		return errorMsg;
	}

	/**
	 * Method validates the Password field
	 * @param val Password entered by user
	 * @return String
	 */
	public static String validatePassword(String val) {
		String errorMsg = "";

		if (val.length() == 0) {
			errorMsg = "Enter Password";
		}
		return errorMsg;
	}
	/**
	 * Method validates the Login data for proper entries
	 * @param username the username entered by User
	 * @param pwd	  the password entered by User
	 * @return the resulting AuthStatusCode
	 */
	public static AuthStatusCode validateAuthInfo(String username, String pwd) {
		// Checks run in a fixed order and the first failure wins: name, empty password, length
		// under 8, character classes, forbidden characters.
		boolean found;
		if ((username == null || username.length() == 0)) {
			return AuthStatusCode.NameEmpty;
		} else if (pwd == null || pwd.length() == 0) {
			return AuthStatusCode.PWDEmpty;
		} else if (pwd != null && pwd.length() < 8) {
			return AuthStatusCode.PWD_INVALID_LENGTH;
		} 
		
		int inValidCount = 0;
		Pattern p = Pattern.compile("[A-Z]");
		Matcher m = p.matcher(pwd);
		found = m.find();
		if (found == false) {
			inValidCount++;
		}
		p = Pattern.compile("[a-z]");
		m = p.matcher(pwd);
		found = m.find();
		if (found == false) {
			inValidCount++;
		}
		p = Pattern.compile("[0-9]");
		m = p.matcher(pwd);
		found = m.find();
		if (found == false) {
			inValidCount++;
		}

		// Only rejects when all three classes are absent, e.g. "!!!!!!!!" counts 3 and fails while
		// "abcdefgh" counts 2 and passes.
		if (inValidCount > 2) {
			return AuthStatusCode.PWD_NO_LOWER_UPPER_NUMBER;
		}
			// The commas inside the class are literal, so a comma is also rejected alongside <, >,
			// @, # and space.
			p = Pattern.compile("[<,>,@,#, ]");
			m = p.matcher(pwd);
			found = m.find();
			if (found == true) {
				return AuthStatusCode.PWDINVALIDCHAR;
			}
		
		return AuthStatusCode.USERNAME_PWD_VALID;
	}
}

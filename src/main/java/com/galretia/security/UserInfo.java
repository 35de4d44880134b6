package com.galretia.security;

/**************************
 * password account				*
 * 												*
 *************************/
public final class UserInfo
	{
	private String username;
	private String password;

	/**
	 * Constructor
	 * 
	 * @param username
	 * 			user name of the account
	 * @param password
	 * 			password of the account, may be null
	 */
	public UserInfo( String username, String password )
		{this.username = username;
		this.password = password;
		}

	public String getUsername()
		{return( username );
		}

	public String getPassword()
		{return( password );
		}

	/**
	 * Change the password of the account
	 * 
	 * @param password
	 * 			the new password, may be null
	 */
	public void setPassword( String password )
		{this.password = password;
		}
	}

package com.galretia.security;

import java.util.Iterator;
import java.util.TreeMap;

/**************************
 * password DB 							*
 * 												* 
 *************************/
public final class PasswordManager {
	/**
	 * TreeMap keeps the ids sorted, so the key iterator yields them in ascending string order and
	 * the saved file lists users in that order.
	 */
	private TreeMap<String,UserInfo> users = new TreeMap<String, UserInfo>();;
	
	/**
	 * An id that is already present is replaced, so there is at most one entry per id.
	 */
	public void addUser( String id, String name, String password )
		{UserInfo ui = new UserInfo( name, password ); 
        users.put( id, ui );
		}
	
	public void delUser( String id )
		{users.remove( id );
		}
	
	/**
	 * Get UserInfo Object from a given id
	 * 
	 * @param id
	 * 			UserID
	 * @return
	 * 			UserInfo
	 */
	public UserInfo getUserInfo( String id )
		{return (users.get( id ));
		}
	
	/**
	 * Get UserDB Iterator
	 *  
	 * @return
	 * 			Iterator
	 */
	public Iterator<String> getUserDBIterator()
		{return (users.keySet().iterator());
		}
	}

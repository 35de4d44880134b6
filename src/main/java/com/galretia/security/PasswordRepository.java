/*
 * Keeps the user table of a PasswordManager in sync with an XML file under the user configuration
 * path. Loading is driven by the inherited RepositoryLoader, which calls initElement for each User
 * element so that its id, username and password become an entry in passMan. Saving does not go
 * through the loader: save writes the whole file by hand from passMan, so changes made through
 * getUserDB are persisted only when save is called afterwards.
 */
package com.galretia.security;

import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.RepositoryLoader;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Element;

/*************************
 * 
 * The file structure :
 * 
 * 	<PasswordRepository>
 *  	<User id="idNumber" username="usernameString" password="passwordString" />
 *  </PasswordRepository>
 *  
 *************************/
public final class PasswordRepository extends RepositoryLoader
	{
	/**
	 * Tag and attribute names shared by loading and saving; changing one makes files written by
	 * save unreadable by initElement.
	 */
	private static final String ROOTELEMENT = new String( "PasswordRepository" );
	private static final String USER = new String( "User" );
	private static final String IDATTRIBUTE = new String( "id" );
	private static final String USERNAMEATTRIBUTE = new String( "username" );
	private static final String PASSWORDATTRIBUTE = new String( "password" );
	private PasswordManager passMan = new PasswordManager();

	/**************************
	 * Constructor								*
	 *************************/
	public PasswordRepository()
        {super( SystemProperties.getInstance().getUserConfigPath() + "passwordrepository.xml" );
        }
	
	@Override
	protected String getRootTag()
		{return( ROOTELEMENT );
		}

	@Override
	protected String getElementTag()
		{return( USER );
		}

	@Override
	protected void initLoad( Element root )
		{
		}

	@Override
	protected void initSave( Element root )
		{
		}
    
    /**
     * A missing attribute reaches addUser as an empty string, as DOM getAttribute returns. A
     * repeated id replaces the earlier entry because the manager keeps users in a TreeMap keyed by
     * id.
     */
    @Override
	public int initElement( Element item )
		{passMan.addUser( item.getAttribute( IDATTRIBUTE ), 
						  item.getAttribute( USERNAMEATTRIBUTE ),
						  item.getAttribute( PASSWORDATTRIBUTE ) );
		return( 1 );
		}
	
	@Override
	protected void addElement( String id, Element item )
			{
			}
	
	@Override
	protected Set<String> getKeys()
		{return( null );
		}
	
	// PUBLIC
	
	public PasswordManager getUserDB()
		{return( passMan );
		}

	/**
	 * Rewrites the whole file on each call, with users sorted by id because the manager iterates
	 * TreeMap keys in order. Open or write failures are not thrown; each is pushed on the
	 * MessageStack with the same error code and the file name.
	 */
	public void save()
		{String fileName = this.getRepositoryPath();
		try
			{File file = new File( fileName );
			FileOutputStream flux = new FileOutputStream( file );
			OutputStreamWriter oSW = new OutputStreamWriter( flux, "utf-8" );
			oSW.write( "<" + ROOTELEMENT + ">\n" );
			String userString;
			Iterator<String> idIT = passMan.getUserDBIterator();
			while( idIT.hasNext() == true )
				{String id = idIT.next();
				UserInfo userInfo = passMan.getUserInfo( id );
				// Every value goes through escapeXml so quotes or angle brackets cannot break the
				// attribute syntax; a null name or password is written as the text null.
				userString = "<" + USER + " "
							  + IDATTRIBUTE + "=\"" + escapeXml( id ) + "\" "
							  + USERNAMEATTRIBUTE + "=\"" + escapeXml( userInfo.getUsername() ) + "\" "
							  + PASSWORDATTRIBUTE + "=\"" + escapeXml( userInfo.getPassword() ) + "\"/>" + "\n";
				oSW.write( userString );
				}
			oSW.write( "</" + ROOTELEMENT + ">" );
			oSW.flush();
			oSW.close();
			flux.flush();
			flux.close();
			}
		catch( FileNotFoundException e )
			{MessageInfo info = new MessageInfo( 2, "ERR-DD-FIL001", "$err.CantOpenFile" , fileName );
			info.addDetail( e.getMessage() );
			MessageStack.getInstance().addMessage( info );
			}
		catch( IOException e )
			{MessageInfo info = new MessageInfo( 2, "ERR-DD-FIL001", "$err.CantOpenFile" , fileName );
			info.addDetail( e.getMessage() );
			MessageStack.getInstance().addMessage( info );
			}
		}

	// escape a value so it can be written inside a double-quoted XML attribute
	private static String escapeXml( Object value )
		{String text = String.valueOf( value );
		// Ampersands are replaced first so the entities added by the later replacements are not
		// escaped again; a"&b becomes a&quot;&amp;b.
		return( text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" ) );
		}
	}

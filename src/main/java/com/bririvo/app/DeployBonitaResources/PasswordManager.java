package com.bririvo.app.DeployBonitaResources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class PasswordManager
{
	private ArrayList<AuthUser> user_list = new ArrayList<AuthUser>();
	/**
	 * One reader for the whole run, so the lines it buffers ahead are there for the next prompt.
	 */
	private static final BufferedReader stdin_reader = new BufferedReader(new InputStreamReader(System.in));
	
	/**
	 * Returns false only when the user already has a non-empty password and a different non-empty
	 * one is given; the stored password is then left unchanged.
	 */
	public boolean addUserAndPwd(String user, String pwd)
	{
		boolean ret_val = false;
		AuthUser au = findAuthUserByName(user);
		if (au == null)
		{
			// User is not in list, add it to the end of the list
			AuthUser u = new AuthUser();
			u.setName(user);
			u.setPwd(pwd);
			user_list.add(u);
			ret_val = true;
		} else
		{
			// User is already in list
			if (au.getPwd().equals(""))
			{
				// User has no pwd set yet 
				au.setPwd(pwd);
				ret_val = true;
			} else
			{
				// User has a pwd set 
				if (au.getPwd().equals(pwd) || pwd.equals(""))
				{
					// User supplied pwd matches the pwd set
					ret_val = true;
				} else 
				{
					ret_val = false;
				}
			}
		}
		return ret_val;
	}
	
	/**
	 * Unknown users get "", just like a known user with no password.
	 */
	public String getUsersPwd(String user)
	{
		String pwd_ret_val = "";
		AuthUser au = findAuthUserByName(user);
		if (au != null)
		{
			pwd_ret_val = au.getPwd();
		}
		return pwd_ret_val;
	}
	
	public void updateUsersPwd(String user, String pwd)
	{
		AuthUser au = findAuthUserByName(user);
		if (au != null)
		{
			au.setPwd(pwd);
		}
	}

	/**
	 * Names are unique, since addUserAndPwd appends only when this finds no match.
	 */
	private AuthUser findAuthUserByName(String name)
	{
		AuthUser au = null;
		for (AuthUser u : user_list)
		{
			if (u.getName().equals(name))
			{
				au = u;
				break;
			}
		}
		return au;
	}
	
	// Reads a line from the console if there is one, otherwise from standard input
	private static String readLine( String prompt ) throws IOException
	{
	    if( System.console() != null )
	    {
	        return System.console().readLine();
	    }
	    System.out.print( prompt );
	    return stdin_reader.readLine();
	}
	
	/**
	 * Without a console this falls back to readLine, which does not hide the input.
	 */
	public static String readPassword( String prompt ) throws IOException
	{
	    if( System.console() != null )
	    {
	        return new String(System.console().readPassword(prompt));
	    }
	    return readLine(prompt);
	}
}

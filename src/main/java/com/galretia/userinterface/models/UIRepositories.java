/*
 * Gives one shared UIRepositories instance, which builds its ParameterUIRepository on first
 * request and hands the same instance back afterwards.
 */
package com.galretia.userinterface.models;

public final class UIRepositories
{
	private static UIRepositories uiHelperInstance = null;
	private ParameterUIRepository paramRepo = null;
	
	
	private UIRepositories() {};
	
	public static UIRepositories getInstance()
	{	if ( uiHelperInstance == null )
			uiHelperInstance = new UIRepositories();
			
		return uiHelperInstance;
	}
	
	public ParameterUIRepository getParameterUIRepository()
	{ 	if( paramRepo == null )
		{	paramRepo = new ParameterUIRepository();
			// Loading runs only when the repository is first created; later calls reuse it without
			// reloading.
			paramRepo.loadRepository();
		}
		return paramRepo;
	}
}

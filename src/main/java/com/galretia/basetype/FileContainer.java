package com.galretia.basetype;

/**
 * A file described by its name (a path, or the name of a device profile) and its extension.
 * <p>
 * <p>The extension is never null: it is "" when unknown and "*" when any extension is accepted.
 *
 */
public class FileContainer
{
	private String name ;
	private String extension ;

/**
 * Custom constructor.
 * 
 * @param name the name of the file.
 * @param extension the extension of the file, without the dot.
 */
	public FileContainer(String name, String extension)
	{
		this.name = name ;
		this.extension = extension ;
	}

/**
 * Get the name of the file.
 * 
 * @return the name of the file.
 */
	public String getName()
	{
		return name ;
	}

/**
 * Get the extension of the file.
 * 
 * @return the extension, without the dot.
 */
	public String getExtension()
	{
		return extension ;
	}

/**
 * Set the extension of the file.
 * 
 * @param extension the extension, without the dot.
 */
	public void setExtension(String extension)
	{
		this.extension = extension ;
	}
}

/*
 * Holds four strings behind getters. The constructor takes subtitle before title, so arguments
 * must follow the order key, subtitle, title, extra.
 */
package alnedex.inceptum.utilslib;

public class InfoRecord
{
	private String key;
	private String title;
	private String subtitle;
	private String extra;

	public InfoRecord(final String key, final String subtitle, final String title, final String extra)
	{
		this.title = title;
		this.subtitle = subtitle;
		this.extra = extra;
		this.key = key;
	}

	public String getExtra()
	{
		return extra;
	}

	public String getKey()
	{
		return key;
	}

	public String getTitle()
	{
		return title;
	}

	public String getSubtitle()
	{
		return subtitle;
	}
}

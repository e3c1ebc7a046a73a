package com.selrovan.androidcontroller;

/** One video as the media store lists it. */
public class MediaFileInfo 
{
	public String _Filename;
	public String _ContentUriString;
	public String _Duration;
	public String _Date;
	public String _Size;
	public String _AbsPath;
	
	/** The six values in one string, in field order, separated by '|'. */
	public String GetAllContentData()
	{
		return _Filename + "|" + _ContentUriString + "|" + _Duration + "|" + _Date + "|" + _Size + "|" + _AbsPath;
	}
}

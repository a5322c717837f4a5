package com.selbetor.func;

public class func
{
	//целое значение строки, 0 если строка не является числом
	public static int StrToInt(String s)
	{
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch (NumberFormatException | NullPointerException e)
		{
			return 0;
		}
	}//method StrToInt(String s)
}//class func

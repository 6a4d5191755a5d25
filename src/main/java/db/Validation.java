/*
 * Static checks on request parameters and key values. On any character outside the allowed set,
 * each check prints a message to standard output and throws RuntimeException.
 */
package db;

public class Validation 
{
    public static String getValidIdentifier(String parameter_name,Request request)
    {
	String identifier=request.getParameter(parameter_name);
	if (identifier==null)
	    return null;
	for (int i=0;i<identifier.length();i++)
	{
	    char c=identifier.charAt(i);
	    // Letters, digits, space, underscore, hyphen, comma, ampersand and slash pass, so "a,b"
	    // passes and "a;b" throws.
	    if (!Character.isLetterOrDigit(c)&&c!=' '&&c!='_'&&c!='-'&&c!=','&&c!='&'&&c!='/')
	    {
		System.out.println("getValidIdentifier: invalid "+parameter_name+": "+identifier);
		throw new RuntimeException("invalid identifier "+parameter_name+": "+identifier);
	    }
	}
	return identifier;
    }

    public static int getValidInteger(String parameter_name,int default_value,Request request)
    {
	String integer=request.getParameter(parameter_name);
	// A missing or empty value returns the default. Only digits are allowed, so "-5" throws.
	// Numbers beyond int range throw NumberFormatException.
	if (integer==null||integer.length()==0)
	    return default_value;
	for (int i=0;i<integer.length();i++)
	{
	    if (!Character.isDigit(integer.charAt(i)))
	    {
		System.out.println("getValidInteger: invalid "+parameter_name+": "+integer);
		throw new RuntimeException("invalid value for "+parameter_name);
	    }
	}
	return Integer.parseInt(integer);	
    }

    public static String getValidIntegerString(String parameter_name,Request request)
    {
	String integer=request.getParameter(parameter_name);
	// Unlike getValidInteger, a missing or empty value throws. Digits and commas pass, as in
	// "1,2,3".
	if (integer==null||integer.length()==0)
	{
	    System.out.println("getValidIntegerString: invalid "+parameter_name+": "+integer);
	    throw new RuntimeException("invalid value for "+parameter_name);
	}
	for (int i=0;i<integer.length();i++)
	{
	    char c=integer.charAt(i);
	    if (!Character.isDigit(c)&&c!=',')
	    {
		System.out.println("getValidIntegerString: invalid "+parameter_name+": "+integer);
		throw new RuntimeException("invalid value for "+parameter_name);
	    }
	}
	return integer;	
    }

    public static String getValidKeyValue(String key_value,boolean null_ok)
    {
	// null_ok decides whether null is returned or rejected. An empty string passes, because the
	// loop never runs.
	if (key_value==null)
	{
	    if (!null_ok)
	    {
		System.out.println("getValidKeyValue: invalid null key value");
		throw new RuntimeException("invalid null key value");
	    }
	    return key_value;
	}
	for (int i=0;i<key_value.length();i++)
	{
	    char c=key_value.charAt(i);
	    if (!Character.isDigit(c)&&c!=',')
	    {
		System.out.println("getValidKeyValue: invalid "+key_value);
		throw new RuntimeException("invalid key value "+key_value);
	    }
	}
	return key_value;
    }
}

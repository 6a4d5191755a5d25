/*
 * Holds a double, zero unless given, that add accumulates into.
 */
package db;

public class MutableDouble
{
	private double m_value;
	
	public MutableDouble()
	{
		
	}
	
	public MutableDouble(double value)
	{
		m_value = value;
	}
	
	public void add(double value)
	{
		m_value += value;
	}
	
	public double getValue()
	{
		return m_value;
	}
}

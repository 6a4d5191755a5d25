/*
 * A concrete form whose F is itself, so FormBase's setters return Form.
 */
package web;

public class Form extends FormBase<Form>
{
	public Form(String name, String action, HTMLWriter writer)
	{
		super(name, action, writer);
	}
}

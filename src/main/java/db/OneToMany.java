package db;

/**
* Class that specifies a one-to-many relationship between a 'one' and 'many' table.
* Can be used in a ViewDef to link records in a 'one' table to records in a 'many' table.
*/
public class OneToMany
	extends RelationshipDef<OneToMany>
	{
	/**
	* Instantiate a OneToMany object.
	* @param many_view_def_name The name of the ViewDef for the 'many' table.
	*/
	public OneToMany(String many_view_def_name)
		{
	    this.many_view_def_name = many_view_def_name;
		}

	// Public methods

	@Override
	public void leftJoin(Query query, String one_table, Request request)
		{
    	// The 'many' ViewDef is looked up by name on every call, so that name must resolve in the
    	// request's site when the join is built.
    	query.leftJoin(one_table, request.site.getViewDef(many_view_def_name).getFrom());
		}	

	} // end OneToMany

/*
 * Lets a user update their own people row as well as any row that the "people" role would allow.
 */
package db;

public class PeopleAccessPolicy extends RoleAccessPolicy
{
  public PeopleAccessPolicy(boolean show_view_buttons)
  {
    super("people",true,true,true,show_view_buttons);
  }

  public boolean canUpdateRow(
    String from,String key_value,Request request)
  {
    return
      super.canUpdateRow(from,key_value,request) ||
      request.getUser().getId() == Integer.parseInt(key_value);
  }
}

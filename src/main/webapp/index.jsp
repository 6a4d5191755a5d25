<%@ page contentType="text/html;charset=UTF-8" import="db.Page,db.Pages,db.Request,web.NavBar" trimDirectiveWhitespaces="true" %><%
Request r = new Request(request, response, out);
r.site.writePageOpen("index", r);
NavBar nav_bar = new NavBar(r.writer).setStaticTop(true).open();
Pages pages = r.site.getPages();
for (String url : r.db_2.readValues("SELECT COALESCE(url,'/'||name) FROM pages ORDER BY name")) {
	Page p = pages.getPage(url, r.db_2);
	if (p != null && p.onMainMenu() && p.canView(r)) {
		p.a(nav_bar, r);
	}
}
nav_bar.ulOpen(true);
r.site.writeUserDropdown(nav_bar, r);
nav_bar.close();
r.close();
%>

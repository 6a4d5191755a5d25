<%@ page contentType="text/html;charset=UTF-8" import="db.Request" trimDirectiveWhitespaces="true" %><%
Request r = new Request(request, response, out);
r.site.writePageOpen("login", r);
r.site.writeLoginForm(r);
r.close();
%>

<%@ page contentType="text/html;charset=UTF-8" import="db.Request" trimDirectiveWhitespaces="true" %><%
Request r = new Request(request, response, out);
r.site.writePageOpen("login", r);
r.writer.write("<p style=\"text-align:center\">The user name or the password is wrong.</p>");
r.site.writeLoginForm(r);
r.close();
%>

<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Choose company</title></head>
<body>
<p>User: <%= org.apache.commons.lang.StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("USER_NAME"))) %></p>
<p>SLD: <%= org.apache.commons.lang.StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("SLD_ADDRESS"))) %></p>
<form method="post" action="<%= request.getContextPath() %>/saml2/sp/choose_company">
  <label>Database server <input name="dbserver_name"/></label>
  <label>Company database <input name="company_database_name"/></label>
  <label>Company user <input name="sbo_user_code"/></label>
  <input type="submit" value="Choose"/>
</form>
</body>
</html>

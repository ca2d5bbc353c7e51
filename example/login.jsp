<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Login</title></head>
<body>
<h1>Application login</h1>
<% String errorCode = request.getParameter("errorCode"); if (errorCode != null) { %>
<p>Login failed, errorCode <%= errorCode.replaceAll("\\W", "") %></p>
<% } %>
<form method="post" action="${pageContext.request.contextPath}/secure/index.jsp">
    <p>Username <input name="username"></p>
    <p>Password <input name="password" type="password"></p>
    <p>Code <input name="code"></p>
    <p><button type="submit">Login</button></p>
</form>
</body>
</html>

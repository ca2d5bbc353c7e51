<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Secure page</title></head>
<body>
<h1>Welcome, ${requestScope.SsoClientCurrentLoginUser.loginUserName}</h1>
<table>
    <tr><td>Account</td><td>${requestScope.SsoClientCurrentLoginUser.loginUserAccount}</td></tr>
    <tr><td>Name</td><td>${requestScope.SsoClientCurrentLoginUser.loginUserName}</td></tr>
    <tr><td>Nick</td><td>${requestScope.SsoClientCurrentLoginUser.loginUserNick}</td></tr>
    <tr><td>Email</td><td>${requestScope.SsoClientCurrentLoginUser.loginUserEmail}</td></tr>
    <tr><td>Mobile</td><td>${requestScope.SsoClientCurrentLoginUser.loginUserMobile}</td></tr>
    <tr><td>Type</td><td>${requestScope.SsoClientCurrentLoginUser.loginUserType}</td></tr>
    <tr><td>Department</td><td>${requestScope.SsoClientCurrentLoginUser.loginUserOrgCode} ${requestScope.SsoClientCurrentLoginUser.loginUserOrgName}</td></tr>
    <tr><td>Staff no.</td><td>${requestScope.SsoClientCurrentLoginUser.loginUserStaffNo}</td></tr>
    <tr><td>Student no.</td><td>${requestScope.SsoClientCurrentLoginUser.loginUserStudentNo}</td></tr>
</table>
<p><a href="${pageContext.request.contextPath}/sso/logout">Logout</a></p>
</body>
</html>

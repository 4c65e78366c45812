<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns a Sender report (msgsToSend) into the HTML of the report mail. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:template match="/msgsToSend">
		<html>
			<body>
				<h2>Files sent</h2>
				<table border="1">
					<tr><th>Id</th><th>File</th><th>Sent as</th><th>To</th><th>Status</th><th>Details</th></tr>
					<xsl:for-each select="msg">
						<tr>
							<td><xsl:value-of select="remoteFile/@uID"/></td>
							<td><xsl:value-of select="localFilepath"/></td>
							<td><xsl:value-of select="remoteFile"/></td>
							<td><xsl:value-of select="toAliases"/></td>
							<td><xsl:value-of select="status"/></td>
							<td><xsl:value-of select="statusDetails"/></td>
						</tr>
					</xsl:for-each>
				</table>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>

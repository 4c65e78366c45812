<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns a Receiver report (msgsToRecv) into the HTML of the report mail. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:template match="/msgsToRecv">
		<html>
			<body>
				<h2>Files received</h2>
				<table border="1">
					<tr><th>Id</th><th>File</th><th>From</th><th>Size</th><th>Saved as</th><th>Status</th></tr>
					<xsl:for-each select="msg">
						<tr>
							<td><xsl:value-of select="remoteFileId"/></td>
							<td><xsl:value-of select="remoteFilename"/></td>
							<td><xsl:value-of select="fromAlias"/></td>
							<td><xsl:value-of select="remoteFileSz"/></td>
							<td><xsl:value-of select="localFilepath"/></td>
							<td><xsl:value-of select="status"/></td>
						</tr>
					</xsl:for-each>
				</table>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>

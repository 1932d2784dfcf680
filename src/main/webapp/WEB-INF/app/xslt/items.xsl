<?xml version="1.0" encoding="UTF-8"?>
<!-- renders the XML document of a result (rows of a result set) as an HTML table -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" media-type="text/html" encoding="UTF-8"/>
    <xsl:template match="/*">
        <html><head><title>Items</title></head><body>
            <h1>Items</h1>
            <table border="1">
                <tr><xsl:for-each select="(.//row)[1]/*"><th><xsl:value-of select="name()"/></th></xsl:for-each></tr>
                <xsl:for-each select=".//row">
                    <tr><xsl:for-each select="*"><td><xsl:value-of select="."/></td></xsl:for-each></tr>
                </xsl:for-each>
            </table>
        </body></html>
    </xsl:template>
</xsl:stylesheet>

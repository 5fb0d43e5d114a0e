package com.fenvetra.remoteservices.io;

/** Simple bean class for an ultra-simple Castor mapping round-trip test. It implements equals()
  * so the round-tripped object can be compared with the original.
  */

public class XmlBindingTestBean {

    private String m_content;

    public XmlBindingTestBean() {
    }

    public XmlBindingTestBean(String content) {
        setContent(content);
    }

    public String getContent() {
        return m_content;
    }

    public void setContent(String content) {
        m_content = content;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof XmlBindingTestBean)) {
            return false;
        }
        XmlBindingTestBean that = (XmlBindingTestBean)other;
        // Two beans with null content are equal; any other object type is never equal. hashCode is
        // not overridden, so equal beans can hash differently.
        return (m_content == null) ? (that.m_content == null) : m_content.equals(that.m_content);
    }
    
}

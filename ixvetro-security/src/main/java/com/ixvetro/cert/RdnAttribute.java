/*
 * Models one relative distinguished name: a SET OF attribute type and value pairs keyed by type
 * OID, so each type holds one value and a later value replaces the earlier one. Values come from a
 * stream through load, from an ASN1Element through setAttribute, or from a Java string through
 * setAttributeString, which picks the string tag. equals and hashCode compare PrintableString
 * values loosely, ignoring case and extra whitespace, and compare everything else exactly.
 * toString renders the entries as RFC 2253 style text. encodeTo and getEncodedLength share one
 * cached ASN1Set that every change resets.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Element;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1SetReader;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.ASN1.ConstructedInputStream;
import com.ixvetro.utils.AttributeRegistry;
import com.ixvetro.utils.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class RdnAttribute implements ASN1Element {
	
	/* a SET OF Attribute Type and Value */
	private Hashtable attributes = new Hashtable();
	/**
	 * Built by buildEncoding and returned by encodeTo and getEncodedLength. Every change to
	 * attributes must reset it to null, or those methods keep returning the old encoding.
	 */
	private ASN1Set encodedCache = null;

	public RdnAttribute(){}
	public RdnAttribute(ASN1ObjectIdentifier type,
                                    String str) {
        setAttributeString(type, str);
    }
    public RdnAttribute(InputStream in) throws IOException {
		load(in);
	}
	public void setAttribute(ASN1ObjectIdentifier type,
                             ASN1Element value) {
		encodedCache = null;
		attributes.put(type, new AttributeTypeAndValue(type, value));
	}
	public void setAttributeString(ASN1ObjectIdentifier type,
			String str) {
        // Starts at PrintableString and only widens. A character outside isSafeChar moves the tag
        // to IA5String, and any character above 127 switches it to UTF8String and ends the scan.
        // For example, "Acme & Co" gets 22 because of '&', and "Zürich" gets 12 at 'ü'.
        int tag = 19; // PrintableString
        int len = str.length();
        char[] chars = str.toCharArray();
        for (int i = 0; i < len; i++) {
            if (chars[i] > 127) {
                tag = 12; break; // UTF8String
            }
            if (tag != 22) // IA5String
			{
                if (!isSafeChar(chars[i]))
					tag = 22;
			}
        }
		ASN1String value = new ASN1String(str, tag);
		setAttribute(type, value);
	}
	public Enumeration types() {
		return attributes.keys();
	}
	public ASN1Element valueFor(ASN1ObjectIdentifier type) {
		AttributeTypeAndValue attr = 
			(AttributeTypeAndValue) attributes.get(type);
		return (attr != null) ? attr.value : null;
	}
	public int hashCode() {
		// Matches equals: the result does not depend on entry order, case or extra spaces.
		int h = 0;
		for (Enumeration e = attributes.elements(); e.hasMoreElements(); ) {
			AttributeTypeAndValue a = (AttributeTypeAndValue) e.nextElement();
			// Summing the per-entry hashes makes the total independent of Hashtable order; XOR
			// mixes each type with its value.
			h += a.type.hashCode() ^ valueHash(a.value);
		}
		return h;
	}
	private static int valueHash(ASN1Element v) {
		if (!(v instanceof ASN1String))
			return ByteUtil.hashElement(v);
		String c = collapseSpaces(((ASN1String) v).value);
		int h = 0;
		for (int i = 0; i < c.length(); i++)
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(c.charAt(i)));
		return h;
	}
	/**
	 * Trims both ends and turns each inner run of whitespace into one space: "  New \t York "
	 * becomes "New York".
	 */
	private static String collapseSpaces(String s) {
		String v = s.trim();
		if (v.length() == 0)
			return v;
		StringBuffer buf = new StringBuffer();
		buf.append(v.charAt(0));
		int len = v.length();
		for (int i = 1; i < len; i++) {
			char ch = v.charAt(i);
			if (Character.isWhitespace(ch)) {
				if (!Character.isWhitespace(v.charAt(i - 1)))
					buf.append(' ');
				continue;
			}
			buf.append(ch);
		}
		return buf.toString();
	}
	
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		RdnAttribute dn = (RdnAttribute) obj;
		if (attributes.size() != dn.attributes.size())
			return false;
		Enumeration e1 = attributes.elements();
		while (e1.hasMoreElements()) {
			AttributeTypeAndValue attr1 = (AttributeTypeAndValue) e1.nextElement();
			AttributeTypeAndValue attr2 = (AttributeTypeAndValue) dn.attributes.get(attr1.type);
			if (attr2 == null)
				return false;
			// Values of different element classes never match, even if their encodings would.
			if (attr1.value.getClass() != attr2.value.getClass())
				return false;
			// For string values only the text is compared. When both are PrintableString the
			// comparison is loose; any other pairing must match character for character, and the
			// tags themselves are not compared.
			if (attr1.value instanceof ASN1String) {
				ASN1String s1 = (ASN1String)attr1.value;
				ASN1String s2 = (ASN1String)attr2.value;
				// both PrintableString: compare case-insensitively with collapsed spaces
				if (s1.getTag() == 19 &&
				    s2.getTag() == 19) {
						if (!collapseSpaces(s1.value).equalsIgnoreCase(
							collapseSpaces(s2.value)))
						return false;
				}
				else if (!s1.value.equals(s2.value))
					return false;
				continue;
			}
			// Non-string values are equal only when their encoded bytes are identical.
			if (!ByteUtil.areEqual(ByteUtil.toBytes(attr1.value), 
			                ByteUtil.toBytes(attr2.value)))
				return false;
		}
		return true;
	}
	public String toString() {
		return formatEntries(false);
	}
	/**
	 * Entries are joined with '+' in Hashtable order. Each entry is the registered type name or
	 * the dotted OID, then '=', then either the escaped string or '#' followed by the hex of a
	 * non-string value's encoding, for example "CN=Bob+OU=Sales". The trailing '+' is cut, and an
	 * empty RDN gives "".
	 */
	private String formatEntries(boolean ldapEscape) {
		StringBuffer sb = new StringBuffer();
		for (Enumeration e = attributes.elements(); e.hasMoreElements(); ) {
			AttributeTypeAndValue a = (AttributeTypeAndValue) e.nextElement();
			String tname = lookupTypeName(a.type);
			sb.append((tname != null) ? tname : a.type.getDotted());
			sb.append('=');
			ASN1Element v = a.value;
			if (v instanceof ASN1String) {
				String str = escapeValue(((ASN1String)v).value, ldapEscape);
				sb.append(str);
			}
			else {
				sb.append('#');
				String hs = ByteUtil.toHex(ByteUtil.toBytes(v));
				sb.append(hs);
			}
			sb.append('+');
		}
		if (sb.length() > 0)
			sb.setLength(sb.length() - 1);
		return sb.toString();
	}
	/** Returns a string representing the value argument that:
	 * <ol>
	 * <li>is formatted according to the RFC 2253 rules</li>
	 * <li>substitutes hex-escaped bytes for non-ASCII Unicode characters if 
	 * the <strong>ldapEscape</strong> parameter is true</li> 
	 * </ol>
	 * 
	 * @param value   A DN attribute value.
	 * @param ldapEscape  If true and the <strong>value</strong> parameter 
	 * includes non-ASCII Unicode characters,
	 * this function escapes them as backslash-prefixed hex pairs
	 * of their byte encoding.
	 */
	static String escapeValue(String value, boolean ldapEscape) {
		StringBuffer sb = new StringBuffer(value.length());
		int len = value.length();
		for (int i = 0; i < len; i++) {
			char ch = value.charAt(i);
			// A run of consecutive characters at or above 128 is converted to bytes together, and
			// each byte is written as a backslash and two hex digits. With ldapEscape false, such
			// characters fall through and are copied unchanged.
			if (ldapEscape && ch >= 128) {
				StringBuffer bb = new StringBuffer();
				for (bb.append(ch);
				     i + 1 != value.length() && value.charAt(i+1) >= 128;) {
				    ch = value.charAt(++i);
				    bb.append(ch);
				}

				String hs = ByteUtil.toHex(ByteUtil.stringToBytes(bb.toString())); 
				int len2 = hs.length();
				for (int i2 = 0; i2 < len2; i2 += 2) {				
					sb.append('\\');
					sb.append(hs.charAt(i2));
					sb.append(hs.charAt(i2+1));
				}
			}
			else if (ch < ' ' || ch == 127 || 
			         (i == 0 && ch==' ') || 
			         (i == value.length() - 1 && ch == ' ')) {
			    // Control characters, DEL and a leading or trailing space become a backslash and
			    // two hex digits: tab gives "\09", DEL gives "\7f" and a leading space gives
			    // "\20".
			    String hs = Integer.toString((int)ch, 16);
			    sb.append('\\');
			    if (ch < 16)
				    sb.append('0');
			    sb.append(hs);
			}
			else {
				// RFC 2253 specials always get a backslash; '#' gets one only in first position,
				// where it would otherwise mark a hex value.
				if (ch == ',' || ch == '+' || ch == '\"' || ch == '\\' || ch == '<' || ch == '>' || ch == ';' || (i == 0 && ch == '#'))
					sb.append('\\');
				sb.append(ch);
			}
		}
		return sb.toString();
	}
	private static String lookupTypeName(ASN1ObjectIdentifier type) {
		return AttributeRegistry.getInstance().
			getAttributeString(type, "attributeTypeName");
	}
	private static boolean isAlpha(char ch) {
		return ('A' <= ch && ch <= 'Z') ||
			   ('a' <= ch && ch <= 'z');
	}
	private static boolean isDigit(char ch) {
		return '0' <= ch && ch <= '9';
	}
	/**
	 * Holds exactly the PrintableString character set: letters, digits, space and ' ( ) + , - . /
	 * : = ?.
	 */
	static boolean isSafeChar(char ch) {
		return isAlpha(ch) || 
			isDigit(ch) || 
			ch == ' ' || 
			ch == '\'' || 
			ch == '(' || 
			ch == ')' || 
			ch == '+' || 
			ch == ',' || 
			ch == '-' || 
			ch == '.' || 
			ch == '/' || 
			ch == ':' || 
			ch == '=' || 
			ch == '?';
	}
	public void load(InputStream in) throws IOException {
		encodedCache = null;
		// The table is replaced, not merged. A repeated type in the SET keeps its last value, and
		// an empty SET is accepted, unlike in Extensions.load.
		attributes = new Hashtable();
		ConstructedInputStream set = new ASN1SetReader(in);
		while (set.hasMoreElements()) {
			AttributeTypeAndValue attr =
				new AttributeTypeAndValue(set);
			if (attr != null)
				attributes.put(attr.type, attr);
		}
		set.close();
	}
	public void encodeTo(OutputStream out) throws IOException {
		buildEncoding().encodeTo(out);
	}
	public int getEncodedLength() {
		return buildEncoding().getEncodedLength();
	}
	private ASN1Set buildEncoding() {
		if (encodedCache == null) {
			// Elements are added in Hashtable enumeration order, not in the order they were set or
			// read.
			ASN1Set set = new ASN1Set();
			for (Enumeration e = attributes.elements(); e.hasMoreElements(); )
				set.addElement((AttributeTypeAndValue) e.nextElement());
			encodedCache = set;
		}
		return encodedCache;		
	}
}

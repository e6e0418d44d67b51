package com.ixvetro.cert;

/**
 * Defines the possible General name types allowed in Version 3 certificates
 */

public class GeneralNameType {

    /**
     * <p>otherName [0] OtherName
     * <p>OtherName ::= SEQUENCE {
     * <br>&nbsp;&nbsp; type-id OBJECT IDENTIFIER,
     * <br>&nbsp;&nbsp; value [0] EXPLICIT ANY DEFINED BY type-id }
     */
    public final static GeneralNameType otherName =
	new GeneralNameType (0, "otherName");

    /**
     * <p>rfc822Name [1] IA5String
     */
    public final static GeneralNameType rfc822Name =
	new GeneralNameType (1, "rfc822Name");

    /**
     * <p>dnsName [2] IA5String
     */
    public final static GeneralNameType dNSName =
	new GeneralNameType (2, "dNSName");

    /**
     * <p>x400Address [3] ORAddress
     */
    public final static GeneralNameType x400Address =
	new GeneralNameType (3, "x400Address");

    /**
     *  directoryName [4] Name
     */
    public final static GeneralNameType directoryName =
	new GeneralNameType (4, "directoryName");

    /**
     * <p>ediPartyName [5] EDIPartyName
     * <p>EDIPartyName ::= SEQUENCE {
     * <br>&nbsp;&nbsp; partyName [0] DirectoryString OPTIONAL,
     * <br>&nbsp;&nbsp; assignerName [1] DirectoryString OPTIONAL}
     * <p>DirectoryString ::= CHOICE {
     * <br>&nbsp;&nbsp;teletexString TeletexString (SIZE (1..MAX)),
     * <br>&nbsp;&nbsp;printableString PrintableString (SIZE (1..MAX)),
     * <br>&nbsp;&nbsp;universalString UniversalString (SIZE (1..MAX)),
     * <br>&nbsp;&nbsp;utf8String UTF8String (SIZE (1..MAX)),
     * <br>&nbsp;&nbsp;bmpString, BMPString (SIZE (1..MAX)) }
     */
    public final static GeneralNameType ediPartyName =
	new GeneralNameType (5, "ediPartyName");

    /**
     * <p>uniformResourceIdentifier [6] IA5String
     */
    public final static GeneralNameType uniformResourceIdentifier =
	new GeneralNameType (6, "uniformResourceIdentifier");

    /**
     * <p>iPAddress [7] OCTET STRING
     */
    public final static GeneralNameType iPAddress =
	new GeneralNameType (7, "iPAddress");

    /**
     * <p>registeredID [8] OBJECT IDENTIFIER
     */
    public final static GeneralNameType registeredID =
	new GeneralNameType (8, "registeredID");


    /**
     * This is the context tag number, 0..8, that GeneralName's decode and getEncodable switch on.
     */
    public int tagValue;
    private String label;

    /**
     * The constructor is private, so the nine constants are the only instances. GeneralName
     * therefore compares types with ==.
     */
    private GeneralNameType (int tagValue, String label) {
	this.tagValue = tagValue;
	this.label = label;
    }

    /**
     * Get the name of this general name
     */
    public String toString () {
	return label;
    }
    
    /**
     * This package-level accessor is used by GeneralName to pick the tag number when encoding.
     */
    static int getTagValue (GeneralNameType tagName) {
	return tagName.tagValue;
    }

}

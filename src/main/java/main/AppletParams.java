/*
 * Lists the named settings the page can supply to the applet, each paired with a Bulgarian
 * description and the value used when none is given. Read and write element ids share the same
 * default, so both point at one element unless set apart.
 */
package main;

public enum AppletParams {

    htmlElementTextToReadId("html елемнта, от който чета", "ELEMENT_TO_SIGN_ID")
    , htmlElementTextToWriteId("html елемнта, в който пиша","ELEMENT_TO_SIGN_ID")
    , jsFunctionSuccessFail("javascript функцията, която викам накрай с true/false за уапех/неуспех ","afterSigningFunction")
    , jsFunctionLockUnlockPage("javascript функцията, която викам c true/false за заключване/отключване ","dummy")
    , moveXpath("xpath израз избиращ елемента, в който да поставя xml подписа","/")
    , moveNS("списък от ns1='...',ns2='...', ... за използваните xmlns в пареметър moveXpath ","")
    , timestampURL("кой адрес да питам за timestamp. По подразбиране е http://tsa.swisssign.net","http://tsa.swisssign.net")
    , signatureType("как да подпиша xades или desig. По подразбиране е desig. ","desig")
    ;

    /**
     * Bulgarian description of what the setting controls, for display to a person.
     */
    private final String description;
    /**
     * Fallback used when the setting is absent.
     */
    private final String defaultValue;

    AppletParams(String description,String defaultValue){
        this.description = description;
        this.defaultValue = defaultValue;
    }

    public String getDescription() {
        return description;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}

/*
 * Resolves URI references during XML signing or validation. It first finds the owning DOM
 * document, marks every id/Id/iD/ID attribute as an XML ID through toolkit.fixId, and then hands
 * the lookup to the default DOM dereferencer. Because the marking happens at dereference time,
 * elements inserted while signing runs, such as the signature's own ds:Object content, can be
 * found by "#id" fragments.
 */
package tools;

import javax.xml.crypto.Data;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Document;

public class URIDereferencerV3 implements URIDereferencer {

    public Data dereference(URIReference uriReference, XMLCryptoContext context) throws URIReferenceException {
        try {
            // маркирам всички id атрибути в документа като xml.id
            DOMCryptoContext dcc = (DOMCryptoContext) context;
            Document doc = null;

            // при подписване и при валидиране документът се взима по различен начин.
            
            if( dcc instanceof DOMValidateContext){
                DOMValidateContext dvc = (DOMValidateContext) dcc;
                doc = dvc.getNode().getOwnerDocument();
            } 
            else
            if(dcc instanceof DOMSignContext){
                DOMSignContext dsc = (DOMSignContext) dcc;
                // A sign context's parent may be the Document itself or an element inside it, so
                // both cases yield the owning document.
                doc = dsc.getParent() instanceof Document ? (Document) dsc.getParent() : dsc.getParent().getOwnerDocument();
            }
            else 
            {
                throw new RuntimeException(" dcc instanceof "+dcc.getClass().getCanonicalName()+" ?! " );
            }

            // Marking covers the whole document from its root element, so every id attribute added
            // before this call is reachable.
            toolkit.fixId(doc.getDocumentElement());

            XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
            // A fresh DOM factory's dereferencer does the actual lookup, so only the ID marking
            // differs from the default behaviour.
            return fac.getURIDereferencer().dereference(uriReference, context);
        } catch (Exception ex) {
            throw new URIReferenceException(ex);
        }
    }

}

/*
 * Lets a user submit a new feature-flag string from the view, and exposes flag, app and hosting
 * checks to the page. On the "updateBtn" action, SFUtil decrypts the entered flag. Only if the
 * result contains this installation's id is the flag sent to the server in a PUT request header.
 * The server's boolean reply picks the success or failure notice, and the flag panel is
 * re-rendered. The three is-methods just delegate to shared utilities.
 */
package com.zaldator.erp.core.bean.view.module;

import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.lib.CawLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.rfws.RestfulWs;
import com.zaldator.web.rfws.WsFactory;
import com.zaldator.web.rfws.WsType;
import com.zaldator.web.util.MessageUtil;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

import org.apache.http.HttpResponse;

@ManagedBean(name = "sfFlagBean")
@ViewScoped
public class SfFlagBean extends ViewBean {
    private static final long serialVersionUID = 3147042823157589420L;

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        // Any other action command is ignored.
        if( vae.getActionCommand().equals("updateBtn")){
            String sf = ConvertLib.toString(controller.getVariable("sfFlag"));
            // A blank flag posts no notice and sends no request.
            if(!StringLib.isEmpty(sf)){
                // check correct
                try{
                    // The flag must decrypt with the public key and name this installation's id (an
                    // empty answer, no key configured included, verifies nothing); a decrypt
                    // exception lands in the catch below and shows the same invalid-flag notice.
                    String key = SFUtil.decryptByPublicKey(sf);
                    if(!StringLib.isEmpty(key) && key.contains(CawLib.getCawId())){
                        StringBuffer path = new StringBuffer();
                        path.append("erp/sf/updateSF");
                        RestfulWs ws = WsFactory.createWS(path.toString(), WsType.put);
                        // The raw encrypted flag, not the decrypted text, travels as the "sf"
                        // header of the PUT to erp/sf/updateSF.
                        ws.addHeaderParam("sf", sf);
                        HttpResponse response = ws.sendRequest();
                        // A non-OK HTTP status posts no notice and leaves the panel unrefreshed.
                        if( WsFactory.isResponseOK(response)){
                            // The response body is converted to a boolean; true chooses the
                            // updateSuccess message and anything else updateFail.
                            boolean status = ConvertLib.toBoolean(WsFactory.resolveResponse(response));
                            MessageUtil.postNotice(CawGlobal.getMess(status ?
                                    "ce01_core.updateSuccess" : "ce01_core.updateFail"));
                            WebUtil.update(new String[]{"flagPanel"});

                        }

                    }else{
                        MessageUtil.postNotice(CawGlobal.getMess("ce01_core.invidSFFlag"));
                    }

                }catch (Exception e){
                    MessageUtil.postNotice(CawGlobal.getMess("ce01_core.invidSFFlag"));
                }

            }
        }
    }

    public boolean isFlagEnable(String flagName) {
        return SFUtil.isFlagEnable(flagName);
    }

    public boolean isAppEnable(String appName) {
        return MacUtil.getFlag(appName);
    }

    public boolean isAws() {
        return CawLib.isAwsSaas();
    }

}

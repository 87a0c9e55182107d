/*
 * Backs a view where the user picks a business entity, a data separation item and an as-at date,
 * then runs the separation in the background. initialized builds the entity options and picks the
 * default entity, falling back to the first option when the saved default is not among them. It
 * then sets the as-at date and builds the separation items from a cache. dataSep copies the
 * current choices and starts a worker thread that calls the DataSeparation EJB with progress
 * reporting, storing its message under the wait action id. The client sends that id back as
 * longReqKey with the afterDataSep command, which posts the stored message and resets the date.
 */
package com.zaldator.erp.core.bean.view.module;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.longrequest.LongRequestCache;
import com.zaldator.core.server.longrequest.LongRequestLib;
import com.zaldator.core.share.exception.ProcessInterruptException;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.progress.ProgressUtil;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.view.MacViewBean;
import com.zaldator.erp.core.share.interfaces.DataSeparationLocal;
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;
import com.zaldator.ui.application.WaitAction;
import com.zaldator.ui.component.buttonselect.BtnSelectOption;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.ui.component.form.inputcombo.InputCombo;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.MessAttributeDecorator;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ValueExpressionDecorator;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;
import javax.faces.view.facelets.FaceletContext;

@ManagedBean(name = "coreDataSep")
@ViewScoped
public class DataSeparationBean extends MacViewBean {
	private static final long serialVersionUID = 1L;
	private String sepName = "";
	private long beId = 0;
	/**
	 * Transient, so it is not serialized with the view-scoped bean; after restore it is null and
	 * checkWaitAction does nothing.
	 */
	private transient Thread waitThread = null;
	/**
	 * Looked up once, on the first createDataList call, and reused to compile EL expressions for
	 * the rendered attribute.
	 */
	private FaceletContext fc = null;
	
	private List<ComboOption> dataList = new ArrayList<ComboOption>();
	
	/**
	 * Only signals the previous worker and does not wait for it, so it can still finish and store
	 * a result under its own wait action id.
	 */
	private void checkWaitAction() {
		if (waitThread != null && waitThread.isAlive()) {
			waitThread.interrupt();
		}
	}
	
	@Override
	protected void initialized() {
		super.initialized();
		
		ArrayList<BtnSelectOption> beList = MacBeanUtil.createBeSelectList();
		setVariable("beList", beList);
		beId = getDefBeId();
		
		// An empty list leaves the default entity as it is; a non-empty list without it switches
		// to the first option's value.
		if (beList != null) {
			boolean match = false;
			for (BtnSelectOption comb : beList) {
				if (ConvertLib.toLong(comb.getValue()) == beId) {
					match = true;
					break;
				}
			}
			if (!match && beList != null && beList.size() > 0) {
				beId = ConvertLib.toLong(beList.get(0).getValue());
			}
		}
		resetDate();
		dataList = createDataList();
	}

	@Override
	public void actionPerformed(ViewActionEvent vae) {
		super.actionPerformed(vae);

		//DO Action
		String command = vae.getActionCommand();
		if (command.equals("dataSepBtn")) {
			dataSep();
		} else if (command.equals("afterDataSep")) {
			// longReqKey is the wait action id that dataSep returned as a callback parameter; with
			// no stored entry the action ends silently.
			String longReqKey = FacesUtil.getRequestParamMap().get("longReqKey");
			LongRequestCache longReqCache = LongRequestLib.get(longReqKey);

			if (longReqCache == null)
				return;

			// The result is the EJB's message, or an empty string when the lookup gave no EJB or
			// the call threw.
			MessageUtil.postMessage(ConvertLib.toString(longReqCache.getResult()));
			resetDate();

		}
	}
	
	/*
	 * Value Change Methods
	 */
	@Override
	public void valueChange(ValueChangeEvent vce) {
		super.valueChange(vce);
		// Changing the entity saves it as the new default and resets the date; the chosen
		// separation item is left as it was.
		if (vce.getComponent().getId().equals("beList")) {
			MessageUtil.clearMessage();
			MacBeanUtil.setDefBeId(getBeId());
			resetDate();
		}
	}

	/**
	 * The as-at date is always December 31 of the year before the current one: if the current year
	 * is Y, the string built is (Y-1) followed by -12-31.
	 */
	public void resetDate() {
		Date curDate = DateLib.getCurDate();
		int curYear = ConvertLib.toInteger(DateLib.dateValue(curDate, "y"));
		Date asAt = DateLib.parseDate((curYear - 1) + "-12-31");
		setVariable("dataSepAs", asAt);	
		WebUtil.update(new String[] {"dataSepAs"});
	}
	
	public void dataSep() {
		// Copied into finals on the request thread so the worker uses the values at click time,
		// not later changes made to the bean.
		final Date dataSepAs = (Date) getVariable("dataSepAs");
		final String sepNameVal = sepName;
		final long beIdVal = beId;

		// Read here and set again on the worker at its start, so progress reported from that
		// thread goes to this request's progress key.
		final String mainProgressKey = ProgressUtil.getProgressKey();

		checkWaitAction();

		final WaitAction waitAction = FacesUtil.getAssistant().registerWaitAction("dataSepBtn");
		waitThread = new Thread(new Runnable() {
			@Override
			public void run() {
				ProgressUtil.setProgressKey(mainProgressKey);
				String message = "";
				try {
					ProgressUtil.updateProcessStatus(5, CawGlobal.getMess("ce01_core.dataSeparation"));
					// The wrapped process starts right after the status update to 5 and is given 5
					// and 95; endProcess is reached only when no exception is thrown.
					ProgressUtil.startWrappedProcess("doDataSepAction", CawGlobal.getMess("ce01_core.dataSeparation"), 5, 95);
					DataSeparationLocal ejb = JNDILocator.getInstance().lookupEJB("ce01_core/DataSeparationEJB", DataSeparationLocal.class);
					if (ejb != null) {
						message = ejb.doDataSepAction(sepNameVal, beIdVal, dataSepAs);
					}
					ProgressUtil.endProcess();
				} catch (ProcessInterruptException e) {
					CawLog.info(e.getMessage());
				} catch (Exception e) {
					CawLog.error(e);
				}
				// Always reached, so the afterDataSep request finds an entry even when the run
				// failed, with an empty message in that case.
				LongRequestLib.putResult(waitAction.getId(), message);
			}
		});
		waitThread.start();
		// The client gets the id back and must send it as longReqKey with afterDataSep to read the
		// result.
		FacesUtil.getAssistant().addCallbackParam("longReqKey", waitAction.getId());
	}
	
	/**
	 * Each cache entry maps an item name to JSON holding a message key for the label and a
	 * rendered value. The map is a HashMap, so option order, and which name fills an empty
	 * sepName, follow its iteration order.
	 */
	public ArrayList<ComboOption> createDataList(){
		if (fc == null) {
	        fc = getFaceletContext();
		}
		ArrayList<ComboOption> optionList = new ArrayList<ComboOption>();
		Map<String, JSONObject> sepItemList = (HashMap<String, JSONObject>)CawCache.getObject("erp_dataSeparation", "sepItem");
		ComboOption option = new ComboOption();
		for(String name : sepItemList.keySet()) {
			option = new ComboOption();
			option.setValue(name );
			option.setValueExpression("label", new MessAttributeDecorator(sepItemList.get(name).getString("mess")));
			String rendered = sepItemList.get(name).getString("rendered");
			// The check ignores case, so a value like False is set directly and is not compiled as
			// EL.
			if (MacUtil.isIn(rendered.toLowerCase(), new String[] { "true", "false" })) {
				option.setRendered(ConvertLib.toBoolean(rendered));
			} else {
				// a non-literal value is treated as an EL expression
				if(fc != null) {
					option.setValueExpression("rendered", 
							(new ValueExpressionDecorator((FacesUtil.createValueExpression(fc, rendered, Boolean.class)))));
				}else {
                    option.setRendered(false);	
				}
			}
			option.setType("option");
			optionList.add(option);
			// Only the first name seen fills an empty sepName; a chosen item is never replaced
			// here.
			if(StringLib.isEmpty(sepName)) {
				sepName = name;
			}
		}
		// Also pushes the new options into the dataSepName combo when it is in the current view.
		UIComponent component = WebUtil.findComponent("dataSepName");
		if (component != null) {
			((InputCombo) (Object) component).setDataOption(optionList);
		}
		return optionList;
	}
	 
	/**
	 * Tries the standard attribute key first, then the Mojarra-specific key; returns null if
	 * neither is set.
	 */
	private FaceletContext getFaceletContext() {
        FaceletContext faceletContext = (FaceletContext)FacesUtil.getContext().getAttributes().get("javax.faces.FACELET_CONTEXT");
        if (faceletContext == null) {
            faceletContext = (FaceletContext)FacesUtil.getContext().getAttributes().get("com.sun.faces.facelets.FACELET_CONTEXT");
        }
        return faceletContext;
    }
	
	public boolean getSFFlag(String flagName) {
	   return SFUtil.isFlagEnable(flagName);
	}
	public long getBeId() {
		return beId;
	}
	public void setBeId(long beId) {
		this.beId = beId;
	}
	public String getSepName() {
		return sepName;
	}

	public void setSepName(String sepName) {
		this.sepName = sepName;
	}

	public List<ComboOption> getDataList() {
		return dataList;
	}

	public void setDataList(List<ComboOption> dataList) {
		this.dataList = dataList;
	}
}

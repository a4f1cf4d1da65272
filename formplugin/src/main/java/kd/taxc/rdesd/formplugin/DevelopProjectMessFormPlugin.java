/*
 * Adds three field rules to a form. It limits the baseproject picker to the org's records, makes
 * hzf required while xmle is jzyf or hzyf, and sets datasource to "1" on imported data.
 */
package kd.taxc.rdesd.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * @Description: 研发项目信息-表单插件
 */
public class DevelopProjectMessFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener{

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        
        BasedataEdit baseproject = this.getControl("baseproject");
        // Registering this plugin on the baseproject field is what makes beforeF7Select run for
        // it.
        baseproject.addBeforeF7SelectListener(this);
    }
    
	public void beforeImportData(BeforeImportDataEventArgs e) {
		Map<String, Object> sourceData = e.getSourceData();
		sourceData.put("datasource", "1");
	}
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    	// This runs on every property change, not only on xmle, so hzf's required flag always
    	// follows xmle's current value. Any other xmle value clears the flag.
    	if("jzyf".equals(this.getModel().getValue("xmle")) || "hzyf".equals(this.getModel().getValue("xmle"))) {
    		FieldEdit hzf = this.getControl("hzf");
            hzf.setMustInput(true);
    	} else {
    		((FieldEdit) this.getControl("hzf")).setMustInput(false);
    	}
    }


	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		
		if(StringUtil.equalsIgnoreCase(beforeF7SelectEvent.getProperty().getName(), "baseproject")) {
			// Keeps baseproject choices to records whose taxorg is the form's org. It expects org
			// to be filled in before the picker opens.
			QFilter filter = new QFilter("taxorg", "=", ( (DynamicObject) this.getModel().getValue("org")).getLong("id"));

			beforeF7SelectEvent.addCustomQFilter(filter);
		}
	}

}

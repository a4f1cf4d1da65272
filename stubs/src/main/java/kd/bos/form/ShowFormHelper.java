package kd.bos.form;

import kd.bos.list.ListShowParameter;

/**
 * 平台替身：创建列表选择（F7）页面的参数。
 */
public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(formId);
        parameter.setMultiSelect(isMultiSelect);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}

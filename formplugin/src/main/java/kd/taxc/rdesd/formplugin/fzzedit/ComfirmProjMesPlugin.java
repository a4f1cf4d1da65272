/*
 * Fills the project-information grid when the page opens, using the org id and period bounds
 * passed as custom parameters. In VIEW status it loads the saved rdesd_fzz_xm records for that
 * exact org and period. In any other status it rebuilds the rows from the expense detail records
 * returned by FzzEditUtils.getYfmxList. Both paths clear the grid, batch-create one row per record
 * and copy the same ten fields by a running row index.
 */
package kd.taxc.rdesd.formplugin.fzzedit;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
  * @Description: 核对项目信息控件
  */
public class ComfirmProjMesPlugin extends AbstractBillPlugIn {

    /**
     * 打开fzzeditmain页面后，构建分录数据
     *
     * @param e
     */
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgId = (String) customParams.get("orgid");
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        Date startDate = DateUtils.stringToDate(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate(skssqz, "yyyy-MM-dd");
        String operationStatus = (String) customParams.get("OperationStatus");
        // 加载费用明细数据
        if (!(StringUtils.isEmpty(orgId) || StringUtils.isEmpty(skssqq) || StringUtils.isEmpty(skssqz))) {
            IDataModel model = this.getModel();
            model.deleteEntryData("entryentity");
            //从分摊规则页面打开，根据参数参加是否需要重新获取研发费用明细
            int row = 0;
            // VIEW is compared case-insensitively with the enum constant's name; a missing status
            // falls through to the rebuild path.
            if (OperationStatus.VIEW.name().equalsIgnoreCase(operationStatus)) {
                // The saved project records must match the org and both period bounds exactly.
                QFilter expenseFilter = new QFilter("taxorg", QCP.equals, Long.parseLong(orgId)).and(new QFilter("skssqq", QCP.equals, startDate))
                        .and(new QFilter("skssqz", QCP.equals, endDate));
                List<DynamicObject> fzzXmList = Arrays.asList(BusinessDataServiceHelper.load("rdesd_fzz_xm",
                        "id,baseprojectnumber,baseprojectname,taxorg,sbxmxxnumber,sbxmxxname,xmle,start,end,sfkjjkc,status"
                        , new QFilter[]{expenseFilter}, "id desc"));
                if (!fzzXmList.isEmpty()) {

                    // All rows are created before any values are set, and setValue then fills them
                    // by the running counter, newest record id first.
                    model.batchCreateNewEntryRow("entryentity", fzzXmList.size());
                    for (DynamicObject fzzXm : fzzXmList) {
                        model.setValue("baseprojectnumber", fzzXm.get("baseprojectnumber"), row);
                        model.setValue("baseprojectname", fzzXm.get("baseprojectname"), row);
                        model.setValue("taxorg", fzzXm.get("taxorg"), row);
                        model.setValue("sbxmxxnumber", fzzXm.get("sbxmxxnumber"), row);
                        model.setValue("sbxmxxname", fzzXm.get("sbxmxxname"), row);
                        model.setValue("xmle", fzzXm.get("xmle"), row);
                        model.setValue("start", fzzXm.get("start"), row);
                        model.setValue("end", fzzXm.get("end"), row);
                        model.setValue("sfkjjkc", fzzXm.get("sfkjjkc"), row);
                        model.setValue("status", fzzXm.get("status"), row);
                        row++;
                    }
                }
            } else {
                //从第一步直接点下一步进入，不重新导入数据，数据从研发费用明细实体取
                recalStepOne(orgId, startDate, endDate, model, row);
            }

        }
    }

    /**
     * 重新计算项目信息，从费用明细上取
     *
     * @param orgId
     * @param startDate
     * @param endDate
     * @param model
     * @param row
     */
    private void recalStepOne(String orgId, Date startDate, Date endDate, IDataModel model, int row) {
        // The org id is parsed again here; the earlier emptiness check ensures it is present.
        List<DynamicObject> yfmxList = FzzEditUtils.getYfmxList(Long.parseLong(orgId), startDate, endDate);
        // With no expense details, the grid stays empty because it was already cleared.
        if (yfmxList.isEmpty()) {
            return;
        }
        model.batchCreateNewEntryRow("entryentity", yfmxList.size());
        for (DynamicObject yfmx : yfmxList) {
            // Project and declared-project fields are read through their number and name
            // sub-fields, and the grid's taxorg takes the detail's org field.
            model.setValue("baseprojectnumber", yfmx.get("baseproject.number"), row);
            model.setValue("baseprojectname", yfmx.get("baseproject.name"), row);
            model.setValue("taxorg", yfmx.get("org"), row);
            model.setValue("sbxmxxnumber", yfmx.get("sbxmxx.number"), row);
            model.setValue("sbxmxxname", yfmx.get("sbxmxx.name"), row);
            model.setValue("xmle", yfmx.get("xmle"), row);
            model.setValue("start", yfmx.get("start"), row);
            model.setValue("end", yfmx.get("end"), row);
            model.setValue("sfkjjkc", yfmx.get("sfkjjkc"), row);
            model.setValue("status", yfmx.get("status"), row);
            // Incrementing the parameter changes only this method's copy, not the caller's
            // counter.
            row++;
        }
    }

}

/*
 * List plugin for rdesd_yfxmxx records that opens the bdtaxr_quesnairepreview questionnaire form
 * in two ways. The "sbsb" operation is a batch first-time check: every selected row must share one
 * org and have an empty sfkjjkc, and it uses the most recently modified questionnaire available to
 * that org. Clicking the sfkjjkc hyperlink reopens one row with the questionnaire from its stored
 * answer. Both paths go through showForm with the callback id "yfxmxx_sbsb". closedCallBack then
 * turns the returned totalScore into sfkjjkc on each returned record, saves, and refreshes the
 * list.
 */
package kd.taxc.rdesd.formplugin;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 研发项目信息-列表插件
 */
public class DevelopProjectMessListPlugin extends AbstractListPlugin {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        if ("sfkjjkc".equals(fieldName)) {
            // Cancelling the default link action means the questionnaire opens instead of the
            // usual hyperlink handling.
            args.setCancel(true);
            HyperLinkClickEvent hyperEvt = args.getHyperLinkClickEvent();
            BillList list = (BillList) hyperEvt.getSource();
            ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();

            // The full record is loaded only to read status. Status "A" allows editing the
            // answers, and any other status opens them read-only.
            DynamicObject rdesdYfxmxx = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(), "rdesd_yfxmxx");
            OperationStatus status = OperationStatus.VIEW;
            if ("A".equals(rdesdYfxmxx.getString("status"))) {
                status = OperationStatus.EDIT;
            }
            // 查询历史申报记录关联的问卷
            String questionId = queryQuestionId(rdesdYfxmxx, true);
            // 查询历史申报记录关联的问卷标题
            String questionName = queryQuestionName(rdesdYfxmxx, true);
            // A row with no stored answer has an empty questionId, and then nothing opens.
            if (StringUtils.isNotEmpty(questionId)) {
                showForm(questionId, questionName, status, Lists.newArrayList(currentSelectedRowInfo.getPrimaryKeyValue().toString()));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if ("yfxmxx_sbsb".equals(closedCallBackEvent.getActionId())) {
            Map<String, Object> returnData = (Map<String, Object>)closedCallBackEvent.getReturnData();
            if (returnData != null) {
                // totalScore and metadataids are read from the map that the preview form returns.
                // Both must be present, or nothing is saved.
                Object totalScore = returnData.get("totalScore");
                List<String> metadataids = (List<String>)returnData.get("metadataids");
                if (totalScore != null && CollectionUtils.isNotEmpty(metadataids)) {
                    // The ids were passed to showForm as strings and are parsed back to Long for
                    // the query.
                    List<Long> ids = metadataids.stream().map(s -> Long.parseLong(s)).collect(Collectors.toList());
                    DynamicObject[] projects = BusinessDataServiceHelper.load("rdesd_yfxmxx",
                            "id,sfkjjkc", new QFilter[]{new QFilter("id", "in", ids)});

                    // totalScore is cast to Integer. A score of -1 clears sfkjjkc, which makes the
                    // rows eligible for a new sbsb run, since sbsb accepts only empty values.
                    if ((Integer)totalScore == -1) {
                        Arrays.stream(projects).forEach(s-> s.set("sfkjjkc", null));
                    } else {
                        String sfkjjkc = "2";
                        // For example, a score of 100 writes "1", and 80 or any other score writes
                        // "2".
                        if ((Integer)totalScore == 100) {
                            sfkjjkc = "1";
                        }
                        // The value is copied to an effectively final variable so the lambda can
                        // use it.
                        String finalSfkjjkc = sfkjjkc;
                        Arrays.stream(projects).forEach(s-> s.set("sfkjjkc", finalSfkjjkc));
                    }
                    // Saves the changed sfkjjkc values, then refreshes the list so the new values
                    // show.
                    SaveServiceHelper.update(projects);
                    BillList billlist = this.getControl("billlistap");
                    billlist.refresh();
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        if ("sbsb".equals(e.getOperateKey())) {
            BillList billlist = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
            if (selectedRows.size() > 0) {
                // Reads org and sfkjjkc for every selected id in one query.
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("rdesd_yfxmxx",
                        "id,org,sfkjjkc", new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});
                Set<Long> orgs = dynamicObjects.stream().map(s -> s.getLong("org")).collect(Collectors.toSet());
                // All rows must share one org because the questionnaire is then looked up from the
                // first row's org alone.
                if (orgs.size() != 1) {
                    getView().showErrorNotification(ResManager.loadKDString("请勾选同一税务组织的数据",
                            "DevelopProjectMessListPlugin_0", "taxc-rdesd-formplugin", new Object[0]));
                    return;
                }

                // Only rows with an empty sfkjjkc count as first-time. If any selected row already
                // has a value, the whole batch stops.
                List<DynamicObject> sfkjjkcObjs = dynamicObjects.stream().filter(s -> StringUtils.isEmpty(s.getString("sfkjjkc"))).collect(Collectors.toList());
                if (dynamicObjects.size() != sfkjjkcObjs.size()) { // 中断流程
                    // A single row gets a message pointing to the hyperlink, and a larger batch
                    // gets the non-first-time message.
                    if (dynamicObjects.size() == 1) {
                        getView().showErrorNotification(ResManager
                            .loadKDString("数据已申报识别，请点击“是否可加计扣除”超链接查看修改",
                                "DevelopProjectMessListPlugin_3", "taxc-rdesd-formplugin", new Object[0]));
                    } else {
                        getView().showErrorNotification(ResManager.loadKDString("存在数据非首次申报识别，无法批量申报识别",
                            "DevelopProjectMessListPlugin_1", "taxc-rdesd-formplugin", new Object[0]));
                    }
                    return;
                }
                List<String> ids = selectedRows.stream().map(s -> s.getPrimaryKeyValue().toString()).collect(Collectors.toList());

                // 查询当前组织可用的最新问卷
                String questionId = queryQuestionId(dynamicObjects.get(0), false);
                String questionName = queryQuestionName(dynamicObjects.get(0), false);

                // An empty id means no questionnaire matched the filters, so a setup message is
                // shown instead.
                if (StringUtils.isNotEmpty(questionId)) {
                    showForm(questionId, questionName, OperationStatus.EDIT, ids);
                } else {
                    getView().showErrorNotification(ResManager.loadKDString("请在研发加计扣除应用-基础设置-调查问卷进行调查问卷设置（问卷需“启用”且“已审核”）",
                        "DevelopProjectMessListPlugin_2", "taxc-rdesd-formplugin", new Object[0]));
                }
            }
        } else if ("newsbxm".equals(e.getOperateKey())) {
            // 手动新增申报项目后刷新
            this.getView().invokeOperation("refresh");
        }
    }

    // 查询问卷id：history 为真时取该研发项目历史回答记录中的问卷，否则取当前组织可用的最新问卷
    public String queryQuestionId(DynamicObject yfxmxx, boolean history) {
        String questionId = "";
        if (history) {
            // The history lookup takes the answer record whose setentry_metadataid is this
            // project's id.
            QFilter metadataIdFilter = new QFilter("setentry_metadataid", "=", yfxmxx.getString("id"));
            DynamicObject object = QueryServiceHelper.queryOne("bdtaxr_questionanswer", "setentry_questionnaireid", new QFilter[]{metadataIdFilter});
            if (object != null) {
                questionId = object.getString("setentry_questionnaireid");
            }
        } else {
            // q1 accepts ctrlstrategy "5" or the project's own org. The four filters are combined,
            // sorted by modifytime descending and limited to one row, so the most recently
            // modified match wins. An empty string is returned when none match.
            QFilter q1 = new QFilter("ctrlstrategy", "=", "5").or("org", "=", yfxmxx.getLong("org"));
            QFilter q2 = new QFilter("status", "=", "C");
            QFilter q3 = new QFilter("enable", "=", "1");
            QFilter q4 = new QFilter("appname", "=", "2F5FKOFUC2JQ");
            DynamicObjectCollection objects = QueryServiceHelper.query("bdtaxr_questionnaire_set", "id", new QFilter[]{q1,q2,q3,q4},"modifytime desc",1);
            if (CollectionUtils.isNotEmpty(objects)) {
                questionId = objects.get(0).getString("id");
            }
        }
        return questionId;
    }

    // 查询问卷标题：history 为真时取该研发项目历史回答记录关联问卷的标题，否则取当前组织可用的最新问卷标题
    public String queryQuestionName(DynamicObject yfxmxx, boolean history) {
        String questionName = "";
        if (history) {
            QFilter metadataIdFilter = new QFilter("setentry_metadataid", "=", yfxmxx.getString("id"));
            DynamicObject object = QueryServiceHelper.queryOne("bdtaxr_questionanswer", "setentry_questionnaireid", new QFilter[]{metadataIdFilter});
            if (object != null) {
                // The stored questionnaire id is a string and is parsed to Long to query the
                // questionnaire's name.
                Long questionId = Long.parseLong(object.getString("setentry_questionnaireid"));
                QFilter questionIdFilter = new QFilter("id", "=", questionId);
                DynamicObjectCollection objects = QueryServiceHelper.query("bdtaxr_questionnaire_set", "name", new QFilter[]{questionIdFilter});
                if (CollectionUtils.isNotEmpty(objects)) {
                    questionName = objects.get(0).getString("name");
                }
            }
        } else {
            // Uses the same filters and ordering as queryQuestionId so the title belongs to the
            // questionnaire whose id was chosen.
            QFilter q1 = new QFilter("ctrlstrategy", "=", "5").or("org", "=", yfxmxx.getLong("org"));
            QFilter q2 = new QFilter("status", "=", "C");
            QFilter q3 = new QFilter("enable", "=", "1");
            QFilter q4 = new QFilter("appname", "=", "2F5FKOFUC2JQ");
            DynamicObjectCollection objects = QueryServiceHelper.query("bdtaxr_questionnaire_set", "name", new QFilter[]{q1,q2,q3,q4},"modifytime desc",1);
            if (CollectionUtils.isNotEmpty(objects)) {
                questionName = objects.get(0).getString("name");
            }
        }
        return questionName;
    }

    /**
     * Opens the preview as a modal. The status argument decides whether answers can be edited, and
     * the caption and name come from the questionnaire title.
     */
    public void showForm(String questionId, String questionName, OperationStatus status, List<String> metadataids) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bdtaxr_quesnairepreview");
        // 弹窗模态提交
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 模态弹窗样式自定义
        StyleCss styleCss = new StyleCss();
        styleCss.setMarginRight("500");
        styleCss.setMarginLeft("500");
        styleCss.setWidth("1150");
        styleCss.setHeight("600");
        // The modal gets fixed side margins and a fixed width and height.
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.setStatus(status);
        showParameter.setCaption(questionName);
        Map<String, Object> customParams = new HashMap<>();
        // Passes the record type, the questionnaire id and the project ids to the preview form.
        customParams.put("metadataname", "rdesd_yfxmxx");
        customParams.put("questionnaireid", questionId);
        customParams.put("metadataids", metadataids);
        customParams.put("name", questionName);
        showParameter.setCustomParams(customParams);

        BillList billList = this.getControl("billlistap");
        // billStatus is taken from the list's currently selected row.
        customParams.put("billStatus", billList.getCurrentSelectedRowInfo().getBillStatus());

        // This action id is the one closedCallBack checks before writing scores.
        CloseCallBack closeCallBack = new CloseCallBack(this, "yfxmxx_sbsb");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }
}

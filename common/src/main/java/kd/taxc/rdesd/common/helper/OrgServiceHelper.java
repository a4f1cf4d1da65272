/*
 * Client facade over the tctb OrgService. Each method forwards its arguments through
 * DispatchServiceHelper.invokeBizService under the same method name and converts the reply.
 * Replies arrive in one of three forms: a list of maps, copied key by key into new DynamicObjects
 * of a fixed entity type; a JSON string, read with SerializationUtils; or a plain value cast
 * directly. QFilter arguments are serialized to JSON before sending, and the methods share no
 * state.
 */
package kd.taxc.rdesd.common.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @Description: 组织服务类.
 */
public class OrgServiceHelper {

    public static DynamicObjectCollection getOrgLists() {
        // 设置返回参数
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        //执行服务
        List<Map<String, Object>> list = (List) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService", "getOrgLists", new Object[]{});
        // Each map in the reply becomes one tctb_org_entity object, in list order, with every key
        // set as the property of that name. An empty reply gives an empty collection, while a null
        // reply throws at stream().
        list.stream().forEach(m -> {
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("tctb_org_entity");
            dy.getDynamicObjectType().getProperties();
            m.keySet().stream().forEach(k -> {
                dy.set(k, m.get(k));
            });
            dynamicObjectCollection.add(dy);
        });
        return dynamicObjectCollection;
    }

    /**
     * The condition map is forwarded as is; OrgCheckServiceHelper, for example, passes
     * TreeUtils.convertParam("id", orgId). The reply is converted the same way getOrgLists
     * converts its reply.
     */
    public static DynamicObjectCollection queryOrgListByCondition(Map<String, List<Object>> condition) {
        // 设置返回参数
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        //执行服务
        List<Map<String, Object>> list = (List) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService", "queryOrgListByCondition", new Object[]{condition});
        list.stream().forEach(m -> {
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("tctb_org_entity");
            dy.getDynamicObjectType().getProperties();
            m.keySet().stream().forEach(k -> {
                dy.set(k, m.get(k));
            });
            dynamicObjectCollection.add(dy);
        });
        return dynamicObjectCollection;
    }

    public static DynamicObject getOrgDeclarePlan(Long orgid, Date startDate, Date endDate){
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("tctb_org_group_latest");
        //执行服务
        String result = (String) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService", "getOrgDeclarePlan", new Object[]{orgid, startDate, endDate});
        Map<String, Object> map = SerializationUtils.fromJsonString(result, Map.class);

        return dy;
    }

    public static String queryOrgGroupDetailForAggregator(String type, String shareid, String orgid, Date startdate, Date enddate){
        // The reply string is returned without parsing, so callers must read its format
        // themselves.
        return  (String) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService", "queryOrgGroupDetailForAggregator", new Object[]{type, shareid, orgid, startdate, enddate});
    }

    public static String getOrgNameById(String orgid){
        return  (String) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService", "getOrgNameById", new Object[]{orgid});
    }

    public static String getOrgStatusById(String orgid){
        return  (String) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService", "getOrgStatusById", new Object[]{orgid});
    }

    public static Long getDefaultViewSchemaInfoId(){
        return  (Long) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService", "getDefaultViewSchemaInfoId", new Object[]{});
    }

    public static Long getLocalDefaultViewId(){
        return  (Long) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService", "getLocalDefaultViewId", new Object[]{});
    }

    public static List<Long> mergeOrgIds(List<Long> idList, String status){
        // The cast to List<Long> is unchecked; element types are only checked when a caller reads
        // an element as Long.
        return  (List<Long>) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService", "mergeOrgIds", new Object[]{idList, status});
    }

    public static List<TreeNode> getAllPermNodes(String appNumber, String entityId, String type){
        String result = (String) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService", "getAllPermNodes", new Object[]{appNumber, entityId, type});
        // The service returns the nodes as a JSON array string, which is turned into TreeNode
        // objects here.
        return SerializationUtils.fromJsonStringToList(result, TreeNode.class);
    }

    /**
     * This takes two steps: the service returns org ids, then bos_org rows are loaded locally with
     * six fields. A null qFilter is sent as a null JSON string.
     */
    public static Map<String, DynamicObject> getAllOrgByView(Long orgViewSchemaId, QFilter qFilter){

        Map<String, DynamicObject> orgTreeMap = new HashMap<>();
        // 设置返回参数
        String qFilterJson = null;
        if (null != qFilter) {
            qFilterJson = SerializationUtils.toJsonString(qFilter);
        }
        List<Long> ids = (List<Long>) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService", "getAllOrgByView", new Object[]{orgViewSchemaId, qFilterJson});
        // ObjectUtils.isNotEmpty is false for both null and empty lists, so either case returns an
        // empty map without querying bos_org.
        if (ObjectUtils.isNotEmpty(ids)) {
            QFilter orgIdFilter = new QFilter("id", "in", ids);
            DynamicObject[] orgDynamicObjects = BusinessDataServiceHelper
                    .load("bos_org", "id,uniformsocialcreditcode,orgpattern,registeredcapital,establishmentdate,frepresentative", new QFilter[] { orgIdFilter });
            if (Objects.nonNull(orgDynamicObjects) && orgDynamicObjects.length > 0) {
                for (DynamicObject dynamicObject : orgDynamicObjects) {
                    // Map keys are the id as a String, so a row with id 100 is stored under "100".
                    // Lookups must use the String form, not a Long.
                    String orgId = dynamicObject.getString("id");
                    orgTreeMap.put(orgId, dynamicObject);
                }
            }
        }
        return orgTreeMap;
    }

    public static Map<String, Map<String, String>> getAllOrgByViewId(Long orgViewSchemaId, QFilter qFilter){
        // 设置返回参数
        String qFilterJson = null;
        if (null != qFilter) {
            qFilterJson = SerializationUtils.toJsonString(qFilter);
        }
        String result = (String) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService", "getAllOrgByViewId", new Object[]{orgViewSchemaId, qFilterJson});
        // The whole reply is read into a raw Map, and the nested Map<String, String> types are not
        // checked.
        return SerializationUtils.fromJsonString(result, Map.class);
    }

    /**
     * This follows the same reply contract as orgEnable: code "true", compared ignoring case,
     * returns true. failInfo is shown only when needErrorMsg is set and formView is non-null.
     */
    public static boolean validationTaxOrgMustInput( IFormView formView, Long orgId, String name, boolean needErrorMsg) {
        Map<String, String> map = (Map<String, String>) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService", "validationTaxOrgMustInput", new Object[]{orgId, name, needErrorMsg});
        if (StringUtils.equalsIgnoreCase(map.get("code"), "true")) {
            if (needErrorMsg && null != formView) {
                formView.showErrorNotification(map.get("failInfo"));
            }
            return true;
        } else {
            return false;
        }
    }

    public static DynamicObjectCollection queryEnableOrgs(String selectFields, QFilter filter){
        // 设置返回参数
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        String filterJson = StringUtils.isNotBlank(filter) ? SerializationUtils.toJsonString(filter) : null;
        List<Map<String, Object>> list = (List) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService", "queryEnableOrgs", new Object[]{selectFields, filterJson});
        // The conversion matches getOrgLists, but the objects created are bastax_taxorg, and
        // selectFields is forwarded unchanged to the service.
        list.stream().forEach(m -> {
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bastax_taxorg");
            dy.getDynamicObjectType().getProperties();
            m.keySet().stream().forEach(k -> {
                dy.set(k, m.get(k));
            });
            dynamicObjectCollection.add(dy);
        });
        return dynamicObjectCollection;
    }
}

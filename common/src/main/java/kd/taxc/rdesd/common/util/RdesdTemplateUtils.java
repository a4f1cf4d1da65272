/*
 * Links spreadsheet templates, stored as JSON in a template record's content_tag, to entity fields
 * for export and import. Loading a template reads its dynamic row numbers, scans visible sheets
 * for ${entity#row#field} placeholders to find the entities used, and expands each entity's fields
 * once per ewblxh combo value into placeholder-keyed EntityField copies. Those copies are then
 * matched to cells to give sheet#row#col keys. Other methods build POI cell styles from a field
 * type and template style, load report data for two entities, read formulas, and resolve a
 * template's main table; the only shared static state is the logger.
 */
package kd.taxc.rdesd.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.db.DataSaveService;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.SpreadUtils;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.refactor.template.domain.Style;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityInfo;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class RdesdTemplateUtils {
    
    /**
     * Only used to record cell content and style JSON that fail to parse; the failure is swallowed
     * after logging.
     */
    private static Log LOGGER = LogFactory.getLog(RdesdTemplateUtils.class);

    /**
     * Separator used in placeholder keys (${entity#row#field}) and in the sheet#row#col keys built
     * by queryTemplateField.
     */
    public static final String SPLIT_STRING_SAVE = "#";
    public static final String SPLIT_STRING_SHOW = "_";

    /**
     * Field id whose combo items list the row numbers that every field of an entity is expanded
     * across.
     */
    private static final String EWBLXH = "ewblxh";
    /**
     * Template entity loaded by queryData and getMainTableByTemplateId, which take no entity name
     * argument.
     */
    private static final String ENTITY_TEMPLATE = "bdtaxr_template_main";

    /**
     * 模板中所有公式对应实体的字段列表
     * @return ${实体编码#行序号#字段编码}->字段对象
     */
    public static Map<String, EntityField> queryTemplateEntityFieldMap(Long templateId, String entityTemplate) {
        //最终返回的字段列表
        Map<String, EntityField> map = new HashMap<>(16);
        //查询模板
        DynamicObject templateObject = BusinessDataServiceHelper.loadSingle(templateId, entityTemplate);
        // A missing template yields an empty map rather than null.
        if (templateObject != null) {
            //查询模板表动态行
            List<String> dynRowList = getDynRowNoList(templateId);
            String jsonString = templateObject.getString("content_tag");
            //获取模板中所有公式对应的实体
            List<String> entityList = getEntityList(jsonString, dynRowList);
            // The entity list can hold one id per matching cell, so the same entity may repeat;
            // putAll with identical keys just overwrites, so repeats give the same result.
            for (String entityId : entityList) {
                map.putAll(getEntityFieldMapForAllImportCheck(entityId, SPLIT_STRING_SAVE, null));
            }
        }
        return map;
    }

    /**
     * @return sheetName#行#列->field  左边为模板sheet的单元格地址 右边为字段对象
     */
    public static Map<String, EntityField> queryTemplateField(Long templateId, String entityTemplate) {
        //最终返回的字段列表
        Map<String, EntityField> map = new HashMap<>(16);
        //查询模板
        DynamicObject templateObject = BusinessDataServiceHelper.loadSingle(templateId, entityTemplate);
        // Unlike the fieldMap branch below, a missing template returns an empty map.
        if(templateObject != null) {
            Map<String, EntityField> fieldMap = new HashMap<>(16);
            //查询模板表动态行
            List<String> dynRowList = getDynRowNoList(templateId);
            String jsonString = templateObject.getString("content_tag");
            //获取模板中所有公式对应的实体
            List<String> entityList = getEntityList(jsonString, dynRowList);
            for (String entityId : entityList) {
                //将单元格label的替换成实际需要导出的字段
                fieldMap.putAll(getEntityFieldMapForAllImportCheck(entityId, SPLIT_STRING_SAVE, null));
            }
            // Keys switch here from placeholder form to cell-address form; fields whose
            // placeholder appears in no visible cell are dropped.
            return queryTemplateField(fieldMap, jsonString);
        }
        return map;
    }

    /**
     * 将该模板里面的所有关联实体的字段query出来，key:sheetName#行#列，val:该单元格对应的字段，这里处理的json，没法根据列号取值，只能生成所有列的key
     */
    public static Map<String, EntityField> queryTemplateField(Map<String, EntityField> fieldMap, String jsonString) {
        //最终返回的字段列表
        Map<String, EntityField> map = new HashMap<>(16);
        // Sheets are keyed by their JSON key; hidden sheets are skipped below, so their cells
        // never produce keys.
        LinkedHashMap<String, LinkedHashMap> jsonMap = SpreadUtils.getTemplateSheetMapFromJsonString(jsonString);

        for (Iterator<Map.Entry<String, LinkedHashMap>> iterator = jsonMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, LinkedHashMap> entry = iterator.next();
            if (null == entry || SpreadUtils.isSheetInvisible(entry)) {
                continue;
            }
            //获取sheet的名字
            String sheetName = (String) entry.getValue().get("name");
            //将模板sheet转成单元格集合 Map<行号,List<单元格>> 注意：这里是所有动态行的单元格都过
            Map<Integer, List<Cell>> dataMap = SpreadUtils.getDataCell(entry, SpreadUtils.parseStyles(JSONObject.parseObject(jsonString)));
            //遍历行
            for (Map.Entry<Integer, List<Cell>> data : dataMap.entrySet()) {
                //遍历每行的所有单元格
                for (Cell cell : data.getValue()) {
                    String text = cell.getText();
                    // Bare cell text is wrapped to placeholder form, so a cell holding e#1#amt is
                    // looked up as ${e#1#amt}.
                    if(StringUtils.isNotEmpty(text) && !text.startsWith("${")){
                        text = "${" + text + "}";
                    }
                    // A percent placeholder such as ${e#1#rate}% loses its trailing % so it
                    // matches the same key as the plain field.
                    if (null != text && text.endsWith("}%")) {
                        text = text.substring(0, text.length() - 1);
                    }
                    //获取字段对象
                    EntityField entityField = fieldMap.get(text);
                    // The EntityField is the same object held in fieldMap, so setting the
                    // formatter mutates it; if one placeholder appears in several cells, the last
                    // cell's formatter is the one kept on the shared field.
                    if (entityField != null) {
                        if(cell.getStyle() != null){
                            entityField.setExcelFormatter(cell.getStyle().getFormatter());
                        }
                        //map添加key：sheetName#行#列
                        map.put(sheetName + SPLIT_STRING_SAVE + cell.getRow() + SPLIT_STRING_SAVE + cell.getCol(), entityField);
                    }
                }
            }
        }
        return map;
    }

    /**
     * 模板的动态行列表list
     */
    public static List<String> getDynRowNoList(Long templateId) {
        List<String> result = new ArrayList<>();
        QFilter qFilter = new QFilter("template_id", "=", templateId);
        // Reads only the dynrow_no column of the template's dynamic row records; an empty query
        // gives an empty list, never null.
        DynamicObjectCollection doc = QueryServiceHelper.query("bdtaxr_template_dynrow", "dynrow_no", new QFilter[]{qFilter});
        if (null == doc || doc.isEmpty()) {
            return result;
        }
        for (DynamicObject dynamicObject : doc) {
            result.add(dynamicObject.getString("dynrow_no"));
        }
        return result;
    }

    /**
     * 单元格样式
     */
    public static XSSFCellStyle getCellStyle(XSSFWorkbook wb, EntityField field, Style style) {
        // Every cell gets thin borders on all four sides and starts with a TEXT data format, which
        // the field-type checks below may replace.
        XSSFCellStyle cellStyle = wb.createCellStyle();

        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setBorderRight(BorderStyle.THIN);

        XSSFDataFormat fmt = wb.createDataFormat();

        cellStyle.setDataFormat(fmt.getFormat("TEXT"));
        if (field != null) {
            // Text and Date fields both keep the TEXT format, so dates are written as text rather
            // than as Excel dates.
            if ("Text".equals(field.getFieldType())) {
                cellStyle.setDataFormat(fmt.getFormat("TEXT"));
            } else if ("Date".equals(field.getFieldType())) {
                cellStyle.setDataFormat(fmt.getFormat("TEXT"));
            } else if ("Decimal".equals(field.getFieldType())) {
                // Scale below 1 gives an integer format; any larger scale, for example 4, still
                // gets two decimals.
                if (field.getScale() < 1) {
                    cellStyle.setDataFormat(fmt.getFormat("0"));
                } else {
                    cellStyle.setDataFormat(fmt.getFormat("0.00"));
                }
            }
        }
        // A template formatter of @ forces TEXT even for Decimal fields, because it runs after the
        // field-type choice.
        if(style != null && "@".equals(style.getFormatter())){
            cellStyle.setDataFormat(fmt.getFormat("TEXT"));
        }
        if (style != null){
            if(style.gethAlign() != null){
                // Codes 0, 1 and 2 map to left, center and right; any other code falls back to
                // center.
                switch (style.gethAlign()){
                    case 0:
                        cellStyle.setAlignment(HorizontalAlignment.LEFT);
                        break;
                    case 1:
                        cellStyle.setAlignment(HorizontalAlignment.CENTER);
                        break;
                    case 2:
                        cellStyle.setAlignment(HorizontalAlignment.RIGHT);
                        break;
                    default:
                        setCellDefaultAlignmentByFieldType(cellStyle, null,field,1);
                }
            }
            if(style.getvAlign() != null){
                // The template's vertical code is passed straight to POI's
                // VerticalAlignment.forInt.
                cellStyle.setVerticalAlignment(VerticalAlignment.forInt(style.getvAlign()));
            }
        }else {
            // With no template style, both axes are centered regardless of field type.
            setCellDefaultAlignmentByFieldType(cellStyle,null,field,1);
            setCellDefaultAlignmentByFieldType(cellStyle,null,field,2);
        }
        return cellStyle;
    }

    /**
     * Sets centered alignment on the POI style for the requested axis (1 horizontal, 2 vertical),
     * or on both axes when field is null. The Style branch, which would right-align Decimal
     * fields, is not reached from this class because both callers pass a null Style.
     */
    private static void setCellDefaultAlignmentByFieldType(XSSFCellStyle cellStyle, Style style, EntityField field,int alignmentType) {
        if(cellStyle != null){
            if(field != null){
                //水平
                if(1 == alignmentType){
                    cellStyle.setAlignment(HorizontalAlignment.CENTER);
                }
                //垂直
                if(2 == alignmentType){
                    cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
                }
            }else {
                //默认都为居中
                cellStyle.setAlignment(HorizontalAlignment.CENTER);
                cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            }
        }
        if(style != null){
            if(field != null){
                //水平
                if(1 == alignmentType){
                    if("Decimal".equals(field.getFieldType())){
                        //数字居右
                        style.sethAlign(2);
                    }else{
                        style.sethAlign(1);
                    }
                }
                //垂直
                if(2 == alignmentType){
                    style.setvAlign(1);
                }
            }else {
                //默认都为居中
                style.sethAlign(1);
                style.setvAlign(1);
            }
        }
    }

    /**
     *key为自定义需要替换的字符串 ${实体编码#行序号#字段编码}
     *val为字段对象
     */
    public static Map<String,EntityField> getEntityFieldMapForAllImportCheck(String entityId, String keySplit, String valSplit){
        // Metadata is resolved from the entity id, and each field is copied once per ewblxh combo
        // value.
        Map<String, EntityField> map = new HashMap<>();
        EntityInfo entityInfo = MetadataUtil.getEntityById(entityId);
        List<ValueMapItem> ewblxhItems = null;
        for (EntityField entityField : entityInfo.getFieldList()) {
            if(EWBLXH.equals(entityField.getFieldId())){
                ewblxhItems = entityField.getComboItems();
                break;
            }
        }
        // An entity without an ewblxh field, or one with no combo items, yields an empty map.
        if(ewblxhItems != null){
            for (ValueMapItem item : ewblxhItems) {
                for (EntityField entityField : entityInfo.getFieldList()) {
                    // For entity e, row value 2, field amt and keySplit # this gives ${e#2#amt}.
                    String key = "${"+entityInfo.getEntityId() + keySplit + item.getValue()+keySplit + entityField.getFieldId() + "}";
                    // Only used when valSplit is non-null; with _ the example becomes e_2_amt and
                    // replaces the plain field id.
                    String value = entityInfo.getEntityId() + valSplit + item.getValue() + valSplit + entityField.getFieldId();
                    // A fresh EntityField per row value keeps the row-specific ewblxh and name
                    // from leaking between rows, while the combo item list is passed by reference
                    // from the source field.
                    EntityField field = new EntityField();
                    field.setEntityId(entityField.getEntityId());
                    field.setEntityName(entityField.getEntityName());
                    if(valSplit == null){
                        field.setFieldId(entityField.getFieldId());
                    }else{
                        field.setFieldId(value);
                    }
                    field.setFieldType(entityField.getFieldType());
                    field.setFieldName(entityField.getFieldName());
                    field.setMaxLength(entityField.getMaxLength());
                    field.setPrecision(entityField.getPrecision());
                    field.setScale(entityField.getScale());
                    field.setComboItems(entityField.getComboItems());
                    field.setBaseEntityId(entityField.getBaseEntityId());
                    field.setDisplayProp(entityField.getDisplayProp());
                    field.setEwblxh(item.getValue());
                    field.setFormat(entityField.getFormat());
                    if(item.getName() != null){
                        field.setEwblName(item.getName().getLocaleValue());
                    }
                    map.put(key, field);
                }
            }
        }
        return map;
    }

    /**
     * 获取模板中所有公式对应的实体
     */
    public static List<String> getEntityList(String jsonString, List<String> dynRowList) {
        List<String> entityList = new ArrayList<>();
        // Sheets are re-sorted by their index property so entities are collected in sheet order.
        LinkedHashMap<String, LinkedHashMap> jsonMap = SpreadUtils.getTemplateSheetMapFromJsonString(jsonString);

        //按sheet的index排序
        Map<Integer, Map.Entry<String, LinkedHashMap>> sheetMap = new TreeMap<>();
        for (Iterator<Map.Entry<String, LinkedHashMap>> iterator = jsonMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, LinkedHashMap> entry = iterator.next();
            if (null == entry || SpreadUtils.isSheetInvisible(entry)) {
                continue;
            }
            // A missing index counts as 0, and sheets that share an index keep only the last one
            // put into the TreeMap.
            sheetMap.put(Integer.valueOf(entry.getValue().getOrDefault("index", "0").toString()), entry);
        }
        for (Map.Entry<Integer, Map.Entry<String, LinkedHashMap>> sheetEntry : sheetMap.entrySet()) {
            Map.Entry<String, LinkedHashMap> entry = sheetEntry.getValue();
            // Styles are re-parsed from the full JSON for each sheet; only cell text is used here.
            Map<String, List<Cell>> dataMap = getDataCell(entry, SpreadUtils.parseStyles(JSONObject.parseObject(jsonString)), dynRowList);
            for (Map.Entry<String, List<Cell>> data : dataMap.entrySet()) {
                for (Cell cell : data.getValue()) {
                    String text = cell.getText();
                    // Only full placeholders count; bare text and percent-suffixed placeholders
                    // are ignored, unlike in queryTemplateField.
                    if (StringUtils.isNotEmpty(text) && text.startsWith("${") && text.endsWith("}")) {
                        String formulaKey = text.replace("${", "").replace("}", "");
                        // The entity id is everything before the first #, so
                        // ${rdesd_fzz_hz_entity#1#amt} yields rdesd_fzz_hz_entity; the list keeps
                        // one entry per matching cell.
                        String entityId = formulaKey.substring(0, formulaKey.indexOf('#'));
                        entityList.add(entityId);
                    }
                }
            }
        }
        return entityList;
    }

    /**
     * 查询模板对应的数据
     */
    public static Map<String, String> queryData(long templateId, String orgid, Date startdate, Date endDate, String splitStr) {
        // Returns an empty map when either the template or the matching summary record is missing.
        Map<String, String> dataMap = new HashMap<>();
        DynamicObject templateObject = BusinessDataServiceHelper.loadSingle(templateId, ENTITY_TEMPLATE);
        if(templateObject == null){
            return dataMap;
        }
        List<String> dynRowList = getDynRowNoList(templateId);
        String jsonString = templateObject.getString("content_tag");
        List<String> entityList = getEntityList(jsonString, dynRowList);

        // orgid must be a numeric string, since it is parsed to a long for the org filter.
        QFilter q1 = new QFilter("org", "=", Long.parseLong(orgid));
        QFilter q2 = new QFilter("skssqq", "=", startdate);
        QFilter q3 = new QFilter("skssqz", "=", endDate);
        // The summary record is matched on org plus exact period start and end dates; its sbbid
        // links the detail entity rows.
        DynamicObject hzInfo = BusinessDataServiceHelper.loadSingle("rdesd_fzz_hz_info",
                "sbbid", new QFilter[]{q1,q2,q3});

        if (Objects.isNull(hzInfo)) {
            return dataMap;
        }
        String sbbid = hzInfo.getString("sbbid");
        QFilter sbbIdFilter = new QFilter("sbbid", "=", sbbid);
        // Duplicates are removed here so each entity's data is fetched only once.
        entityList = entityList.stream().distinct().collect(Collectors.toList());
        for (String entityId : entityList) {
            // Only these two entities are loaded: the summary by org and period, the detail by
            // sbbid; any other entity found in the template adds nothing.
            if("rdesd_fzz_hz_info".equals(entityId)){
                dataMap.putAll(TemplateUtils.dataToMapForExport(entityId, splitStr, new QFilter[]{q1,q2,q3}));
            }else if("rdesd_fzz_hz_entity".equals(entityId)){
                dataMap.putAll(TemplateUtils.dataToMapForExport(entityId, splitStr, new QFilter[]{sbbIdFilter}));
            }
        }
        return dataMap;
    }

    /**
     *获得公式key和公式内容的对应关系
     */
    public static Map<String,FormulaVo> getFormulaById(Long tmpId) {
        Map<String,FormulaVo> result = new HashMap<>(16);
        // The template id is compared as a string and only formula type 3 records are read.
        QFilter filter1 = new QFilter("templateid", "=", tmpId.toString());
        QFilter filter2 = new QFilter("formulatype", "=", "3");
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.
                load("bdtaxr_formula_edit","formulatype,celltype,formulaname,formulakey,formula", new QFilter[]{filter1, filter2});
        for(DynamicObject dynObj : dynamicObjects){
            String key = dynObj.getString("formulakey");
            FormulaVo formulaVo = new FormulaVo();
            formulaVo.setFormulaKey(key);
            formulaVo.setFormula(dynObj.getString("formula"));
            formulaVo.setFormulaType(dynObj.getString("formulatype"));
            formulaVo.setCellType(dynObj.getString("celltype"));
            formulaVo.setFormulaName(dynObj.getString("formulaname"));
            // Keyed by formulakey, so if two records share a key the one loaded later replaces the
            // earlier.
            result.put(key,formulaVo);
        }
        return result;
    }
    public static Map<String, DynamicObjectCollection> mapToTable(long templateId, Map<String, String> newMaps) {
        // Converts the flat key-to-value map into per-table collections rooted at the template's
        // main table, passing an empty extra map.
        return DataSaveService.mapToTable(getMainTableByTemplateId(templateId),newMaps, new HashMap<>());
    }

    public static String getMainTableByTemplateId(Long templateId) {
        DynamicObject templateObject = BusinessDataServiceHelper.loadSingle(templateId, ENTITY_TEMPLATE);
        if(templateObject != null){
            // The main table name comes from the template's type reference; null is returned when
            // the template or type is absent.
            DynamicObject dobj = (DynamicObject) templateObject.get("type");
            if(dobj != null){
                return dobj.getString("maintable");
            }
        }
        return null;
    }

    /**
     * 获取单元格内容，处理动态行将动态行标识和单元格加入到map中
     */
    public static Map<String, List<Cell>> getDataCell(Map.Entry<String, LinkedHashMap> entry, Map<String, Style> styleMap, List<String> dynRowList) {
        // Insertion order is kept, so rows come out in ascending numeric order.
        Map<String, List<Cell>> cellMap = new LinkedHashMap<>();
        JSONObject data = (JSONObject) entry.getValue().get("data");
        // A sheet without a dataTable gives an empty map.
        JSONObject dataTable = (JSONObject) data.get("dataTable");
        if (dataTable != null) {
            //单元格数据的key都是数字，按数字排序
            List<Integer> keyList =
                    dataTable.keySet().stream().map(RdesdTemplateUtils::getInteger).sorted().collect(Collectors.toList());
            //行
            for (Integer key : keyList) {
                int rownum = key;
                JSONObject colObject = (JSONObject) dataTable.get(key.toString());
                List<Cell> list = new ArrayList<>(colObject.keySet().size());
                //dynRowNo标识  此行是否是需要动态填充数据的行
                String dynamicRowNo = null;
                //列 单元格
                for (Map.Entry<String, Object> objectEntry : colObject.entrySet()) {
                    // Columns keep the JSON key order of the row object and are not sorted.
                    Integer colNum = getInteger(objectEntry.getKey());
                    JSONObject col = (JSONObject) objectEntry.getValue();
                    //单元格的数据
                    Object valObj = col.get("value");
                    Cell cell = new Cell();
                    cell.setRow(rownum);
                    cell.setCol(colNum);
                    if (valObj != null) {
                        String content = valObj.toString();
                        //动态行
                        if (content.startsWith("${") && content.endsWith("}")) {
                            // Takes the text between ${ and the last #, so ${e#2#amt} gives e#2,
                            // which is compared with the template's dynamic row numbers.
                            String dynRowNo = content.substring(2, content.lastIndexOf('#'));
                            //此行是否是需要动态填充数据的行 是的话赋值给dynamicRowNo
                            if (dynRowList.contains(dynRowNo)) {
                                // If several cells in the row match, the last one seen decides the
                                // row's dynamic row number.
                                dynamicRowNo = dynRowNo;
                            }
                        }
                        // Dynamic row detection uses the raw value, while the cell's display text
                        // comes from the rich-text handling.
                        handleCellRichText(valObj, cell);
                    }
                    //单元格样式
                    parseCellStyle(styleMap, cell, col.getString("style"));
                    list.add(cell);
                }
                if (StringUtils.isNotBlank(dynamicRowNo)) {
                    // The marker cell is placed one column past the row's cell count; with five
                    // cells it goes in column 5, text dynRow#e#2.
                    int colNum = colObject.keySet().size();
                    Cell cell = new Cell();
                    cell.setRow(rownum);
                    cell.setCol(colNum);
                    cell.setText("dynRow#" + dynamicRowNo);
                    list.add(cell);
                    // Dynamic rows are keyed dynRow#<row>, for example dynRow#7, so callers can
                    // tell them apart from plain rows keyed by number alone.
                    cellMap.put("dynRow#" + rownum, list);
                } else {
                    cellMap.put(rownum + "", list);
                }
            }
        }
        return cellMap;
    }

    private static void handleCellRichText(Object valObj, Cell cell) {
        if(null == valObj || null == cell) {
            return ;
        }
        String content = valObj.toString();
        // 富文本
        if (content.contains("richText") && content.contains("text")) {
            try {
                Map<String, Object> map = JsonUtil.fromJson(content, Map.class);
                cell.setText(StringUtils.isNotBlank(map.get("text")) ? map.get("text").toString() : null);
            } catch (Exception e) {
                // On a parse failure the cell text is left unset and only a log line is written.
                LOGGER.error("parseData parse cell content error:" + e);
            }
        } else {
            cell.setText(content);
        }
    }

    /**
     * 解析单元格样式
     * @param style 模板里面的单元格样式，对应styleMap的key
     */
    private static void parseCellStyle(Map<String, Style> styleMap, Cell cell, String style) {
        if(style != null && null != cell) {
            // The style value is first tried as a key into the sheet's shared style map.
            cell.setStyle(styleMap.get(style));
            try {
                if(cell.getStyle() == null){
                    // When it is not a shared style key, the value is read as inline style JSON,
                    // taking only alignment, locked and formatter; if that parse fails the cell
                    // keeps no style.
                    JSONObject styleJson = JSON.parseObject(style);
                    Style cellStyle = new Style();
                    cellStyle.sethAlign(styleJson.getInteger("hAlign"));
                    cellStyle.setvAlign(styleJson.getInteger("vAlign"));
                    cellStyle.setLocked(styleJson.getBoolean("locked"));
                    cellStyle.setFormatter(styleJson.getString("formatter"));
                    cell.setStyle(cellStyle);
                }
            }catch (Exception e){
                LOGGER.error("getDataCell style json parse error" + e);
            }
        }
    }

    public static String getTemplateName(long templateId, String entityTemplate){
        DynamicObject templateObject = BusinessDataServiceHelper.loadSingle(templateId, entityTemplate);
        if(templateObject != null){
            // Returns the template's name, or null when no template has that id.
            return templateObject.getString("name");
        }
        return null;
    }

    /**
     * Any value that is not an integer, for example abc, becomes 0 instead of throwing.
     */
    private static Integer getInteger(String str) {
        try {
            return Integer.valueOf(str);
        }catch (Exception e){
            return 0;
        }
    }
}

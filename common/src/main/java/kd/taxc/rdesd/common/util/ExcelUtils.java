/*
 * Builds an xlsx from a stored report template: the template's JSON content gives the sheets, cell
 * styles and rows, and each visible sheet is written row by row. Fixed rows are written once at
 * their template position, while a dynamic row is repeated for every row number found in the
 * values map for its entity. writeRow resolves ${...} placeholders from the map and writes numeric
 * fields as numbers. A running offset pushes later template rows down past the extra dynamic rows.
 */
package kd.taxc.rdesd.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.SpreadUtils;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.refactor.template.domain.Style;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 按申报模板导出 Excel
 */
public class ExcelUtils {

    /**
     * 用数据填好模板，生成 xlsx：单元格 ${实体#行#字段} 取 values 的 “实体_行_字段”；动态行的单元格 ${实体#字段}
     * 按该实体的行号逐行展开；其余单元格照抄；数字字段的值写成数字，其余写成文本；样式按模板
     *
     * @param template 模板（取其 id）
     * @param values   实体_行_字段 -> 值
     */
    public static InputStream getDownResultExcelFile(DynamicObject template, Map<String, String> values) throws IOException {
        long templateId = template.getLong("id");
        String json = BusinessDataServiceHelper.loadSingle(templateId, "bdtaxr_template_main").getString("content_tag");
        List<String> dynRowList = RdesdTemplateUtils.getDynRowNoList(templateId);
        Map<String, Style> styles = SpreadUtils.parseStyles(JSONObject.parseObject(json));
        // Both resources close after the bytes are copied into the returned stream, so the caller
        // receives an in-memory stream.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (Map.Entry<String, LinkedHashMap> sheetEntry : SpreadUtils.getTemplateSheetMapFromJsonString(json).entrySet()) {
                if (SpreadUtils.isSheetInvisible(sheetEntry)) {
                    continue;
                }
                XSSFSheet sheet = workbook.createSheet((String) sheetEntry.getValue().get("name"));
                // Counts the rows added so far by dynamic rows beyond their one template row;
                // later template rows shift down by this much.
                int added = 0;
                for (Map.Entry<String, List<Cell>> row : RdesdTemplateUtils.getDataCell(sheetEntry, styles, dynRowList).entrySet()) {
                    List<Cell> cells = row.getValue();
                    if (!row.getKey().startsWith("dynRow#")) {
                        writeRow(workbook, sheet.createRow(cells.get(0).getRow() + added), cells, values, null);
                        continue;
                    }
                    // The last cell of a dynamic row carries the marker dynRow#<entity>; it
                    // supplies the entity name and is left out of the written cells.
                    String entity = cells.get(cells.size() - 1).getText().substring("dynRow#".length());
                    TreeSet<Integer> rowNos = new TreeSet<>();
                    // Keys must have the form entity_<digits>_<field> with no underscore in the
                    // field; the TreeSet removes duplicates and sorts the numbers, e.g. t_3_a,
                    // t_1_a and t_1_b give rows 1 and 3.
                    values.keySet().stream().filter(key -> key.matches(Pattern.quote(entity) + "_\\d+_[^_]+"))
                            .forEach(key -> rowNos.add(Integer.parseInt(key.substring(entity.length() + 1, key.lastIndexOf('_')))));
                    int next = cells.get(0).getRow() + added;
                    for (Integer rowNo : rowNos) {
                        writeRow(workbook, sheet.createRow(next++), cells.subList(0, cells.size() - 1), values, rowNo);
                    }
                    // n row numbers take n rows, so the offset grows by n-1; with none, no row is
                    // created and the offset stays the same.
                    added += Math.max(rowNos.size() - 1, 0);
                }
            }
            workbook.write(out);
            return new ByteArrayInputStream(out.toByteArray());
        }
    }

    private static void writeRow(XSSFWorkbook workbook, XSSFRow row, List<Cell> cells, Map<String, String> values, Integer rowNo) {
        for (Cell cell : cells) {
            String text = cell.getText();
            boolean number = false;
            if (text != null && text.startsWith("${") && text.endsWith("}")) {
                // The placeholder splits on #: fixed cells join all parts, e.g. ${t#2#amt} reads
                // t_2_amt, while dynamic cells use the first and last parts with the row number,
                // e.g. ${t#amt} on row 3 reads t_3_amt.
                String[] key = text.substring(2, text.length() - 1).split("#");
                text = values.get(rowNo == null ? String.join("_", key) : key[0] + "_" + rowNo + "_" + key[key.length - 1]);
                // The first part is looked up as an entity and the last as its field; only a
                // Number-typed property marks the cell numeric.
                DynamicProperty property = EntityMetadataCache.getDataEntityType(key[0]).getProperty(key[key.length - 1]);
                number = property != null && Number.class.isAssignableFrom(property.getPropertyType());
            }
            XSSFCell xssfCell = row.createCell(cell.getCol());
            xssfCell.setCellStyle(RdesdTemplateUtils.getCellStyle(workbook, null, cell.getStyle()));
            // A numeric cell also needs plain decimal text, e.g. -12.5; text such as 1,000 or 1e3
            // is written as a string.
            if (number && text != null && text.matches("-?\\d+(\\.\\d+)?")) {
                xssfCell.setCellValue(Double.parseDouble(text));
            } else {
                xssfCell.setCellValue(text);
            }
        }
    }
}

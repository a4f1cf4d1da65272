package kd.taxc.bdtaxr.common.refactor.template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.refactor.template.domain.Style;

/**
 * 税务基础替身：读表格模板（content_tag）的工具。模板为 {"sheets": {表名: {"name", "visible", "data": {"dataTable":
 * {行: {列: {"value", "style"}}}}}}, "namedStyles": [{"name", "hAlign", "vAlign", "formatter", "locked"}]}。
 */
public class SpreadUtils {

    /** 各表（按模板里的顺序），值为表的 JSON 对象 */
    public static LinkedHashMap<String, LinkedHashMap> getTemplateSheetMapFromJsonString(String json) {
        LinkedHashMap<String, LinkedHashMap> sheets = new LinkedHashMap<>();
        JSONObject sheetJson = JSON.parseObject(json, Feature.OrderedField).getJSONObject("sheets");
        for (String name : sheetJson.keySet()) {
            sheets.put(name, new LinkedHashMap<>(sheetJson.getJSONObject(name)));
        }
        return sheets;
    }

    public static boolean isSheetInvisible(Map.Entry<String, LinkedHashMap> sheet) {
        return Boolean.FALSE.equals(sheet.getValue().get("visible"));
    }

    /** 具名样式 */
    public static Map<String, Style> parseStyles(JSONObject template) {
        Map<String, Style> styles = new HashMap<>();
        JSONArray named = template.getJSONArray("namedStyles");
        for (int i = 0; named != null && i < named.size(); i++) {
            JSONObject json = named.getJSONObject(i);
            Style style = new Style();
            style.sethAlign(json.getInteger("hAlign"));
            style.setvAlign(json.getInteger("vAlign"));
            style.setLocked(json.getBoolean("locked"));
            style.setFormatter(json.getString("formatter"));
            styles.put(json.getString("name"), style);
        }
        return styles;
    }

    /** 表的单元格，按行号 */
    public static Map<Integer, List<Cell>> getDataCell(Map.Entry<String, LinkedHashMap> sheet, Map<String, Style> styles) {
        Map<Integer, List<Cell>> rows = new TreeMap<>();
        JSONObject dataTable = ((JSONObject) sheet.getValue().get("data")).getJSONObject("dataTable");
        for (String row : dataTable.keySet()) {
            List<Cell> cells = new ArrayList<>();
            JSONObject columns = dataTable.getJSONObject(row);
            for (String col : columns.keySet()) {
                Cell cell = new Cell();
                cell.setRow(Integer.parseInt(row));
                cell.setCol(Integer.parseInt(col));
                cell.setText(columns.getJSONObject(col).getString("value"));
                cell.setStyle(styles.get(columns.getJSONObject(col).getString("style")));
                cells.add(cell);
            }
            rows.put(Integer.parseInt(row), cells);
        }
        return rows;
    }
}

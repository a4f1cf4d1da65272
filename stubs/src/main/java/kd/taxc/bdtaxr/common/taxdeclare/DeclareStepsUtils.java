package kd.taxc.bdtaxr.common.taxdeclare;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

/**
 * 税务基础替身：分步编制的步骤标记。控件 step1..stepN 的状态经 updateControlMetadata 交给界面：
 * 当前步为 process，之前为 finish，之后为 wait。
 */
public class DeclareStepsUtils {

    public static void resetSteps(int totalSteps, String focusPage, String status, IFormView view) {
        int focus = Integer.parseInt(focusPage);
        for (int step = 1; step <= totalSteps; step++) {
            Map<String, Object> metadata = new HashMap<>();
            metadata.put("status", step == focus ? "process" : step < focus ? "finish" : "wait");
            view.updateControlMetadata("step" + step, metadata);
        }
    }
}

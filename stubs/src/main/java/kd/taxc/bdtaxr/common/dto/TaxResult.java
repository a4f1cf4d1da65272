package kd.taxc.bdtaxr.common.dto;

/**
 * 税务基础替身：税务服务的结果（是否成功与数据）。
 */
public class TaxResult<T> {

    private final boolean success;
    private final T data;

    public TaxResult(boolean success, T data) {
        this.success = success;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }
}

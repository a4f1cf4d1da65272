package kd.bos.algo;

/**
 * 平台替身：算法服务入口。内存数据集不占资源，关闭全部数据集无事可做。
 */
public class Algo {

    public static void closeAllDataSet() {
        // 内存数据集无资源可释放
    }
}

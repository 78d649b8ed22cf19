package xyz.sydabex.vmaiopt.adaptation.components;

import java.util.ArrayDeque;
import java.util.Deque;

import org.jetbrains.annotations.NotNull;

/**
 * TPS 分析组件
 * 收集 TPS 读数，计算 20 秒滚动平均值，并根据阈值返回当前优化级别。
 * 
 * - Level 1 (Normal): TPS >= 19.5
 * - Level 2 (Light): 18.0 <= TPS < 19.5
 * - Level 3 (Moderate): 15.0 <= TPS < 18.0
 * - Level 4 (Severe): TPS < 15.0
 */
public class TPSAnalyzer {

    // 20 秒窗口大小 (假设每秒采样一次)
    private static final int WINDOW_SIZE = 20;
    // 滞后防抖阈值：恢复到更宽松等级需要高于目标等级阈值 +1.0 TPS
    private static final double HYSTERESIS = 1.0;

    /**
     * 延迟等级枚举
     */
    public enum LagLevel {
        NORMAL(19.5), // TPS >= 19.5
        LIGHT(18.0), // 18.0 <= TPS < 19.5
        MODERATE(15.0), // 15.0 <= TPS < 18.0
        SEVERE(0.0); // TPS < 15.0

        private final double threshold;

        LagLevel(double threshold) {
            this.threshold = threshold;
        }

        public double getThreshold() {
            return threshold;
        }

        /**
         * Each threshold is an inclusive lower bound: 19.5 gives NORMAL and 19.49 gives LIGHT.
         * SEVERE's 0.0 is never compared, so anything below 15.0, including negatives, lands
         * there.
         */
        public static LagLevel fromTps(double tps) {
            if (tps >= NORMAL.threshold) {
                return NORMAL;
            } else if (tps >= LIGHT.threshold) {
                return LIGHT;
            } else if (tps >= MODERATE.threshold) {
                return MODERATE;
            } else {
                return SEVERE;
            }
        }
    }

    private final Deque<Double> tpsHistory = new ArrayDeque<>(WINDOW_SIZE);
    private double currentAverage = 20.0;
    private LagLevel currentLevel = LagLevel.NORMAL;

    /**
     * 添加 TPS 读数
     * 
     * @param tps 当前 TPS 值
     */
    public void addReading(double tps) {
        tpsHistory.addLast(tps);
        // Keeps at most 20 readings and drops the oldest. Until the window fills, the average
        // covers only the readings so far: 18.0 and 20.0 give 19.0.
        if (tpsHistory.size() > WINDOW_SIZE) {
            tpsHistory.removeFirst();
        }
        calculateAverage();
    }

    /**
     * 计算最近 20 秒 TPS 平均值
     */
    private void calculateAverage() {
        // Empty history counts as a healthy 20.0, the same as the initial and cleared values.
        if (tpsHistory.isEmpty()) {
            this.currentAverage = 20.0;
            return;
        }

        double sum = 0;
        for (double tps : tpsHistory) {
            sum += tps;
        }
        this.currentAverage = sum / tpsHistory.size();
    }

    /**
     * 获取当前延迟等级
     * 
     * 滞后防抖逻辑：
     * - 升级（变得更严重）：立即生效
     * - 降级（变得更宽松）：需要高于目标等级阈值 +1.0 TPS 才能恢复
     * 
     * @return 当前延迟等级
     */
    public @NotNull LagLevel getLagLevel() {
        LagLevel newLevel = LagLevel.fromTps(currentAverage);

        // Relies on declaration order, where a smaller ordinal is a milder level. Reordering the
        // constants would change which direction gets the delay.
        if (newLevel.ordinal() < currentLevel.ordinal()) {
            // 降级（变得更宽松）需要高于阈值 +1.0 TPS 才能恢复
            double requiredImprovement = newLevel.getThreshold() + HYSTERESIS;
            if (currentAverage < requiredImprovement) {
                return currentLevel;
            }
        }

        // Worsening is applied at once. The stored level changes only when this method is called,
        // not when readings are added.
        this.currentLevel = newLevel;
        return currentLevel;
    }

    /**
     * 获取当前 TPS 平均值（用于调试/日志）
     * 
     * @return 当前 TPS 平均值
     */
    public double getAverage() {
        return currentAverage;
    }

    /**
     * 获取当前窗口内的读数数量
     * 
     * @return 读数数量
     */
    public int getReadingCount() {
        return tpsHistory.size();
    }

    /**
     * 清除所有历史读数，重置状态
     */
    public void clear() {
        tpsHistory.clear();
        currentAverage = 20.0;
        currentLevel = LagLevel.NORMAL;
    }
}

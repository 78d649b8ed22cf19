/*
 * Keeps one current lag level, starting at NORMAL, and when handleTransition receives a different
 * level it stores it and then calls the registered listeners in registration order with the old
 * and new level. A listener that throws is logged, and the loop goes on to the next one; an
 * unchanged level returns false and notifies nobody.
 */
package xyz.sydabex.vmaiopt.adaptation.components;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

import xyz.sydabex.vmaiopt.adaptation.LagLevel;

/**
 * 负责延迟等级（LagLevel）的立即切换和通知。
 */
public class LagLevelTransitioner {

    private static final Logger LOGGER = Logger.getLogger(LagLevelTransitioner.class.getName());

    private LagLevel currentLevel = LagLevel.NORMAL;
    private final List<TransitionListener> listeners = new ArrayList<>();

    /**
     * 状态转换监听器接口
     */
    public interface TransitionListener {
        void onTransition(@NotNull LagLevel oldLevel, @NotNull LagLevel newLevel);
    }

    /**
     * 立即处理延迟等级变化
     * 
     * @param newLevel 新的延迟等级
     * @return 是否发生了转换
     */
    public boolean handleTransition(@NotNull LagLevel newLevel) {
        if (newLevel == currentLevel) {
            return false;
        }

        LagLevel oldLevel = currentLevel;
        // Stored before notifying, so a listener that calls getCurrentLevel already sees newLevel.
        this.currentLevel = newLevel;

        // 立即通知所有监听器
        notifyListeners(oldLevel, newLevel);

        return true;
    }

    private void notifyListeners(@NotNull LagLevel oldLevel, @NotNull LagLevel newLevel) {
        for (TransitionListener listener : listeners) {
            try {
                listener.onTransition(oldLevel, newLevel);
            } catch (Exception e) {
                LOGGER.warning("Error in transition listener: " + e.getMessage());
            }
        }
    }

    public void addListener(@NotNull TransitionListener listener) {
        // There is no duplicate check: a listener added twice is called twice per transition, and
        // removeListener drops only one of the copies.
        listeners.add(listener);
    }

    public void removeListener(@NotNull TransitionListener listener) {
        listeners.remove(listener);
    }

    @NotNull
    public LagLevel getCurrentLevel() {
        return currentLevel;
    }

    public void clearListeners() {
        listeners.clear();
    }
}

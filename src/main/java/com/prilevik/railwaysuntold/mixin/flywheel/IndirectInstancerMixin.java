/*
 * Replaces the target class's parallelUpdate with a reflective page compaction. It reads the pages
 * array from an AtomicReference and a bit set of mergeable page indices. It clears any bits at or
 * past the array's end, then repeatedly merges the lowest marked page into the next marked one
 * through takeFrom. All lookups are cached in static fields shared by every instance.
 */
package com.prilevik.railwaysuntold.mixin.flywheel;

import com.prilevik.railwaysuntold.RailwaysUntold;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Mixin replacing Flywheel's IndirectInstancer.parallelUpdate().
 *
 * Uses reflection because Flywheel source is not available at compile time.
 *
 * This mixin reimplements compacting logic with bounds checks on the pages array.
 */
@Pseudo
@Mixin(targets = "dev.engine_room.flywheel.backend.engine.indirect.IndirectInstancer", remap = false)
public abstract class IndirectInstancerMixin {

    private static Field pagesField;
    private static Field mergeablePagesField;

    private static Method cardinalityMethod;
    private static Method nextSetBitMethod;
    private static Method clearRangeMethod;
    private static Method currentCapacityMethod;
    private static Method takeFromMethod;

    /**
     * Volatile so every thread sees it once set; after that, parallelUpdate returns immediately
     * for the rest of the run.
     */
    private static volatile boolean reflectionInitFailed = false;

    /**
     * @reason Reimplement page compaction with bounds checks.
     */
    @Overwrite
    public void parallelUpdate() {
        if (reflectionInitFailed) {
            return;
        }

        try {
            initializeReflection();

            // Grab the pages array reference FIRST
            AtomicReference<?> pagesRef = (AtomicReference<?>) pagesField.get(this);
            Object[] pages = (Object[]) pagesRef.get();

            Object mergeablePages = mergeablePagesField.get(this);

            // Bits from pages.length up to capacity have no page behind them, so they are dropped;
            // for example, length 4 and capacity 64 clears bits 4 to 63.
            int capacity = (int) currentCapacityMethod.invoke(mergeablePages);
            clearRangeMethod.invoke(mergeablePages, pages.length, capacity);

            int page = 0;

            // Runs while two or more pages are marked; page is never reset, so each search resumes
            // from the last merged index.
            while ((int) cardinalityMethod.invoke(mergeablePages) > 1) {
                page = (int) nextSetBitMethod.invoke(mergeablePages, page);
                // nextSetBit returns a negative value when no bit remains; either bad index ends
                // the update and leaves the remaining marks set.
                if (page < 0 || page >= pages.length) {
                    return;
                }

                int next = (int) nextSetBitMethod.invoke(mergeablePages, page + 1);
                if (next < 0 || next >= pages.length) {
                    return;
                }

                // The page type is only known from a live element, so takeFrom is resolved on
                // first use.
                if (takeFromMethod == null) {
                    Class<?> pageClass = pages[page].getClass();
                    takeFromMethod = pageClass.getDeclaredMethod("takeFrom", pageClass);
                    takeFromMethod.setAccessible(true);
                }

                takeFromMethod.invoke(pages[page], pages[next]);
            }

        } catch (ReflectiveOperationException e) {
            // InvocationTargetException is a ReflectiveOperationException, so an exception thrown
            // inside takeFrom also disables the method.
            reflectionInitFailed = true;
            RailwaysUntold.LOGGER.warn("[FLYWHEEL-MIXIN] Reflection failed, disabling mixin: {}", e.getMessage());
        } catch (RuntimeException e) {
            // Not cached as failure; the next call tries again.
            RailwaysUntold.LOGGER.warn("[FLYWHEEL-MIXIN] Runtime error during parallel update: {}", e.getMessage());
        }
    }

    private void initializeReflection() throws ReflectiveOperationException {
        if (pagesField == null) {
            pagesField = getClass().getDeclaredField("pages");
            pagesField.setAccessible(true);
        }

        if (mergeablePagesField == null) {
            mergeablePagesField = getClass().getDeclaredField("mergeablePages");
            mergeablePagesField.setAccessible(true);
        }

        // The bit set class comes from the field's runtime value, so the field is read on every
        // call even after caching.
        Object mergeablePages = mergeablePagesField.get(this);
        Class<?> bitSetClass = mergeablePages.getClass();

        if (cardinalityMethod == null) {
            cardinalityMethod = bitSetClass.getMethod("cardinality");
            nextSetBitMethod = bitSetClass.getMethod("nextSetBit", int.class);
            clearRangeMethod = bitSetClass.getMethod("clear", int.class, int.class);
            currentCapacityMethod = bitSetClass.getMethod("currentCapacity");
        }
    }
}

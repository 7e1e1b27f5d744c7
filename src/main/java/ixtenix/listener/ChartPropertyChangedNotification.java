package ixtenix.listener;

import ixtenix.block.BlockProperties;

/**Event argument: a block's properties were replaced, possibly with a new scale type.*/
public record ChartPropertyChangedNotification(BlockProperties.ScaleType oldScaleType,
    BlockProperties.ScaleType newScaleType) {
}

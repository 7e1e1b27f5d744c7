package ixtenix.block;

/**The vertical range of a block scale.*/
public interface IBlockProperties {

    /**Which end of a scale range.*/
    enum ScaleLimitType { MIN, MAX }

    float getMin();

    float getMax();
}

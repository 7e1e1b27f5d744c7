package ixtenix.correlation;

/**A kind of standard (template-less) correlation: a type and a scope.*/
public class CorrelationStandard {

    public final CorrelationScope scope;
    public final CorrelationType type;

    public CorrelationStandard(CorrelationScope scope, CorrelationType type) {
        this.scope = scope;
        this.type = type;
    }

    @Override
    public String toString() {
        return scope == CorrelationScope.ALL ? scope.toShortString() + " " + type.toShortString()
            : type.toShortString() + " " + scope.toShortString();
    }
}

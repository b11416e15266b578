package androidx.databinding;

/**
 * Stand-in for the data binding runtime's DataBindingComponent (the runtime is not served): the
 * type that generated bindings take. This app declares no binding adapters, so it has no members.
 */
public interface DataBindingComponent {
}

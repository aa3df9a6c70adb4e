package app.resources;

public final class AnimatorIds {
    public static final int flipEnter = R.animator.flip_enter;
    public static final int flipExit = R.animator.flip_exit;
    public static final int flipPopEnter = R.animator.flip_pop_enter;
    public static final int flipPopExit = R.animator.flip_pop_exit;
}

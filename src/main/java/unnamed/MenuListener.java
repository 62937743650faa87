package unnamed;

/**
 * 菜单按钮和对话框的事件入口。
 */
public interface MenuListener {
    /**
     * 菜单项或菜单面板被触发。
     * @param source 菜单项或面板
     * @param event 事件，如MenuItemState.EVENT_FIRE
     */
    void onMenuItemAction(Object source, int event);

    /**
     * 菜单项得到或失去焦点。
     * @param source 菜单项
     * @param selected true，得到焦点
     */
    void onMenuItemSelected(Object source, boolean selected);

    /**
     * 对话框关闭。
     * @param result DialogBox.YES、DialogBox.NO或DialogBox.BACK
     * @param dialogId 打开对话框时给出的编号
     */
    void onCommand(int result, int dialogId);
}

/*
 * Empty ChoiceList page using the command bar colors; ChoiceList handles all commands.
 */
package unnamed;

public class BlankPage extends ChoiceList
{
    public BlankPage()
    {
        this.gradientColors = CommandBar.getBarColors();
    }
    
    public boolean dispatchCommand(Object action, Widget source)
    {
        if (super.dispatchCommand(action, source)) return true;
        
        return false;
    }
}

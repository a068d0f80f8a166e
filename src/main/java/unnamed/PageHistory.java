package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class PageHistory
{
	private CharacterSprite[] pageSlots;
	public int currentPageId;
    private Vector history = new Vector(1, 1);
	public int[] stackIds;
	public int[] openIds;

    public final void openPageById(int roleId, StageScene scene)
	{
        this.showPage(null, Role.getRole(roleId));
	}

	public final void openDefaultPage(StageScene scene)
	{
		CharacterSprite sprite = new CharacterSprite(scene, 1);
		sprite.owner = Role.getRole(1);

		this.showPage(sprite, sprite.owner);
	}

    public final CharacterSprite getCurrentPage()
    {        
        if (this.pageSlots != null)
            return this.pageSlots[0];

        return null;
    }

	public final void showPage(CharacterSprite sprite, Role role)
	{
		if (sprite != null)
		{
            this.pageSlots = new CharacterSprite[1];
            this.currentPageId = sprite.getOwnerId();
            this.pageSlots[0] = sprite;
            
            if (this.history == null)
			{
				this.history = new Vector(1, 1);
				this.history.addElement(sprite.owner);
			}
			else
				this.addToHistory(sprite.owner);
			
			this.pushStackId(this.currentPageId);
        }
		else
		{
			this.addToHistory(role);
			this.pushStackId(role.roleId);
		}
		
		this.addOpenId(role.roleId);
	}

	public final void addToHistory(Role role)
	{
		if (this.history.indexOf(role) == -1)
			this.history.addElement(role);
	}

	private final int indexOfStackId(int roleId)
	{
		for (int i = 0; i < this.stackIds.length; ++i)
			if (this.stackIds[i] == roleId)
				return i;

		return -1;
	}
	
	
	public final Role findHistoryEntry(int roleId)
    {
        if (this.history == null)
            return null;

        for(int i=0; i<this.history.size(); i++)
        {
            Role role = (Role) this.history.elementAt(i);
            if (role.roleId == roleId)
                return role;
        }
        return null;
    }

	
	public final int getOpenCount()
	{
		return this.openIds == null ? 0 : this.openIds.length;
	}

	public final void removeOpenId(int roleId)
	{
		boolean found = false;

		for (int i = 0; i < this.openIds.length; ++i)
		{
			if (this.openIds[i] == roleId)
			{
				found = true;
				if (this.openIds.length == 1)
				{
					this.openIds = null;
					return;
				}
				else
					break;
			}
		}
		
		if (!found)
			return;

		int[] newIds = new int[this.openIds.length - 1];

		int idx = 0;
		for (int i = 0; i < this.openIds.length; ++i)
		{
			if (this.openIds[i] == roleId)
				continue;

			newIds[idx] = this.openIds[i];
			idx++;
		}

		this.openIds = newIds;
	}

	public final void addOpenId(int roleId)
	{
		if (this.openIds == null)
		{
			this.openIds = new int[1];
			this.openIds[0] = roleId;

			return;
		}

		for (int i = 0; i < this.openIds.length; ++i)
			if (this.openIds[i] == roleId)
				return;

		int[] newIds = new int[this.openIds.length + 1];				

		for (int i = 0; i < this.openIds.length; i++)
			newIds[i] = this.openIds[i];

		newIds[this.openIds.length] = roleId;

		this.openIds = newIds;
	}

	public final void pushStackId(int roleId)
	{
		if (stackIds != null && stackIds.length == 4)
			return;

		if (stackIds == null)
		{
			stackIds = new int[1];
			stackIds[0] = roleId;
		}
		else
		{
			if (indexOfStackId(roleId) < 0)
			{
				stackIds = UiUtil.resizeArray(stackIds, 1);
				stackIds[stackIds.length - 1] = roleId;
			}
		}

		normalizeStack();
	}

	public final void removeStackId(int roleId)
	{
		if (stackIds == null)
			return;

		if (stackIds.length == 1)
		{
			if (stackIds[0] == roleId)
				stackIds = null;

			return;
		}

		int index;
		if ((index = indexOfStackId(roleId)) < 0)
			return;

		stackIds[index] = -1;
		normalizeStack();
		stackIds = UiUtil.resizeArray(stackIds, -1);
	}

	public final int getStackSize()
	{
		return stackIds == null ? 0 : stackIds.length;
	}

	// Shifts removed (-1) slots towards the end; with a full stack the current page is moved to index 1.
	private final void normalizeStack()
	{
		for (int i = 0; i < stackIds.length; ++i)
			if (stackIds[i] == -1 && i != stackIds.length - 1)
			{
				stackIds[i] = stackIds[i + 1];
				stackIds[i + 1] = -1;
			}

		if (stackIds.length < 4)
			return;
		
		for (int i = 0; i < stackIds.length; ++i)
			if (stackIds[i] == currentPageId)
			{
				int temp = stackIds[i];
				stackIds[i] = stackIds[1];
				stackIds[1] = temp;

				return;
			}	
	}

	public static final void writeState(DataOutputStream out, PageHistory pages)
	{
		try
		{
			out.writeByte(pages.history.size());
			for (int i = 0; i < pages.history.size(); ++i)
				Role.writeRole(out, ((Role)pages.history.elementAt(i)));
			
			DataStreams.writeIntArray(out, pages.openIds);
			DataStreams.writeIntArray(out, pages.stackIds);
			out.writeInt(pages.currentPageId);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}
	
	public static final void readState(StageScene scene, DataInputStream in, PageHistory pages)
	{
		try
		{
			byte roleCount = in.readByte();
			pages.history = new Vector();

			for (int i = 0; i < roleCount; ++i)
			{
				Role role = new Role();
				Role.readRole(in, role );
				pages.history.addElement(role);
			}

			pages.openIds = DataStreams.readIntArray(in);
			pages.stackIds = null;
			pages.stackIds = DataStreams.readIntArray(in);

			pages.currentPageId = in.readInt();

			CharacterSprite sprite = new CharacterSprite(scene, pages.currentPageId);
			sprite.owner = pages.findHistoryEntry(pages.currentPageId);
			
			pages.showPage(sprite, sprite.owner);

			for (int i = 0; i < pages.openIds.length; ++i)
			{
				if (pages.openIds[i] == pages.currentPageId)
					continue;

				pages.showPage(null, pages.findHistoryEntry(pages.openIds[i]));
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}

	public final void reset()
	{
		pageSlots = null;
		currentPageId = 0;

        if (this.history != null)
            this.history.removeAllElements();
        
        history = new Vector(1, 1);
		openIds = null;
		stackIds = null;
		
        System.gc();	
	}
}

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

    public final void openPageById(int pageId, StageScene scene)
	{
        this.showPage(null, Role.getRole(pageId));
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

	public final void showPage(CharacterSprite page, Role pageRole)
	{
		if (page != null)
		{
            this.pageSlots = new CharacterSprite[1];
            this.currentPageId = page.getOwnerId();
            this.pageSlots[0] = page;
            
            if (this.history == null)
			{
				this.history = new Vector(1, 1);
				this.history.addElement(page.owner);
			}
			else
				this.addToHistory(page.owner);
			
			this.pushStackId(this.currentPageId);
        }
		else
		{
			this.addToHistory(pageRole);
			this.pushStackId(pageRole.roleId);
		}
		
		this.addOpenId(pageRole.roleId);
	}

	public final void addToHistory(Role page)
	{
		int historyIndex;
		if ((historyIndex = this.history.indexOf(page)) == -1)
			this.history.addElement(page);
	}

	private final int indexOfStackId(int pageId)
	{
		for (int i = 0; i < this.stackIds.length; ++i)
			if (this.stackIds[i] == pageId)
				return i;

		return -1;
	}
	
	
	public final Role findHistoryEntry(int pageId)
    {
        if (this.history == null)
            return null;

        for(int i=0; i<this.history.size(); i++)
        {
            Role role = (Role) this.history.elementAt(i);
            if (role.roleId == pageId)
                return role;
        }
        return null;
    }

	
	public final int getOpenCount()
	{
		return this.openIds == null ? 0 : this.openIds.length;
	}

	public final void removeOpenId(int pageId)
	{
		boolean pageFound = false;

		for (int i = 0; i < this.openIds.length; ++i)
		{
			if (this.openIds[i] == pageId)
			{
				pageFound = true;
				if (this.openIds.length == 1)
				{
					this.openIds = null;
					return;
				}
				else
					break;
			}
		}
		
		if (!pageFound)
			return;

		int[] newIds = new int[this.openIds.length - 1];

		int idx = 0;
		for (int i = 0; i < this.openIds.length; ++i)
		{
			if (this.openIds[i] == pageId)
				continue;

			newIds[idx] = this.openIds[i];
			idx++;
		}

		this.openIds = newIds;
	}

	public final void addOpenId(int pageId)
	{
		if (this.openIds == null)
		{
			this.openIds = new int[1];
			this.openIds[0] = pageId;

			return;
		}

		for (int i = 0; i < this.openIds.length; ++i)
			if (this.openIds[i] == pageId)
				return;

		int[] newIds = new int[this.openIds.length + 1];				

		for (int i = 0; i < this.openIds.length; i++)
			newIds[i] = this.openIds[i];

		newIds[this.openIds.length] = pageId;

		this.openIds = newIds;
	}

	public final void pushStackId(int pageId)
	{
		if (stackIds != null && stackIds.length == 4)
			return;

		int pageIndex;

		if (stackIds == null)
		{
			stackIds = new int[1];
			stackIds[0] = pageId;
		}
		else
		{
			if ((pageIndex = indexOfStackId(pageId)) < 0)
			{
				stackIds = UiUtil.resizeArray(stackIds, 1);
				stackIds[stackIds.length - 1] = pageId;
			}
		}

		normalizeStack();
	}

	public final void removeStackId(int pageId)
	{
		if (stackIds == null)
			return;

		if (stackIds.length == 1)
		{
			if (stackIds[0] == pageId)
				stackIds = null;

			return;
		}

		int pageIndex;
		if ((pageIndex = indexOfStackId(pageId)) < 0)
			return;

		stackIds[pageIndex] = -1;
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
			byte pageCount = in.readByte();
			pages.history = new Vector();

			for (int i = 0; i < pageCount; ++i)
			{
				Role page = new Role();
				Role.readRole(in, page );
				pages.history.addElement(page);
			}

			pages.openIds = DataStreams.readIntArray(in);
			pages.stackIds = null;
			pages.stackIds = DataStreams.readIntArray(in);

			pages.currentPageId = in.readInt();

			CharacterSprite newPage = new CharacterSprite(scene, pages.currentPageId);
			newPage.owner = pages.findHistoryEntry(pages.currentPageId);
			
			pages.showPage(newPage, newPage.owner);

			for (int i = 0; i < pages.openIds.length; ++i)
			{
				if (pages.openIds[i] == pages.currentPageId)
					continue;

				CharacterSprite sprite = null;

				pages.showPage(sprite, pages.findHistoryEntry(pages.openIds[i]));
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

/*
 * A tree node holding an element name, a parameter name and value, attributes and child nodes,
 * linked to its parent. getParam resolves a name by walking up from this node toward the root,
 * getSubParam and getSubParamString look only at direct children by element name, and getSubXml
 * serializes this node and its whole subtree as XML text.
 */
package cn.alvarex.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class Param {
    /// <summary>
    /// Public Vars
    /// </summary>
    public String ElementName = "";
    public String ParamName = "";
    public String ParamValue = "";
    public Hashtable Attributes = new Hashtable();
    public ArrayList alSubParam = new ArrayList();
    public int m_iLevel = 0, m_iCurNum = 0;
    public Param m_ParentParam = null;

    /**
	 *	取Param节点的元素属性值 
	 *
	 *	@param	AttrName 属性名
	 *	@return	属性值
	 */
    public String getAttribte(String AttrName) {
        int i = 0;
        String tempValue = null;

        // Returns null when the attribute is absent.
        tempValue = (String) Attributes.get(AttrName);
        return tempValue;
    }

    /// <summary>
    /// 在除了最根节点之外的其他节点中，所找的参数节点，要选取最接近本节点的那一个节点
    /// <bota>Bota010</bota>
    /// <includelevel>10</includelevel>
    /// <includelevel2>10.1</includelevel2>
    /// 在 includelevel2 节点下，可以找到 bota 节点，而在 includelevel 节点下，找到 bota 2号节点。
    /// 如果本节点找不到某参数，那么上溯一个父节点再找，一直到根节点。
    /// 如果还按传统方式从父节点到子节点找，那么就是每层按 层号排序后找，所以在 includelevel 节点下
    /// 找到的是 10.1，与真实所设置的参数 bota 2号是不同的。
    /// </summary>
    /// <param name="pn"></param>
    /// <returns></returns>
    public Param getParam(String pn) {
        // 自己是否是该节点
        if (ParamName.equals(pn))
            return this;
        //如果是根节点,但还找不到,那么就是根本找不到这个参数
        if (m_ParentParam == null)
            return null;
        //去父节点找
        return m_ParentParam.getParam(pn);
    }

    /// <summary>
    /// 取一个子参数（注意，这个子参数不是贴近本节点的，与getParam函数不同，它只是在本节点中
    /// 廖若晨星般的找）
    /// 如果没找到那么返回NULL
    /// </summary>
    /// <param name="pn"></param>
    /// <returns></returns>
    public Param getSubParam(String pn) {
        // Matches on ElementName, unlike getParam which matches ParamName, and returns the first
        // direct child in list order; grandchildren are never searched.
        int iSize = alSubParam.size();
        Param tempParam = null;

        for (int i = 0; i < iSize; i++) {
            tempParam = (Param) alSubParam.get(i);
            if (pn.equals(tempParam.ElementName)) {
                return tempParam;
            }
        }
        return null;
    }

    /// <summary>
    /// 取一个子参数的参数值，子参数的名称为商的参数
    /// </summary>
    /// <param name="pn"></param>
    /// <returns></returns>
    public String getSubParamString(String pn) {
        // A missing child yields "" rather than null, so it reads the same as an empty value.
        Param tempParam = getSubParam(pn);

        if (tempParam != null)
            return tempParam.ParamValue;
        else
            return "";
    }

    /// <summary>
    /// 将本节点及以下的节点生成XML字串
    /// </summary>
    /// <returns></returns>
    public String getSubXml() {
        // Depth-first: opening tag with attributes, the escaped ParamValue, each child's XML in
        // list order, then the closing tag. ElementName and attribute keys are written as they
        // are; only values pass through Util.htmlspecialchars.
        StringBuffer sb = new StringBuffer();

        sb.append("<");
        sb.append(ElementName);
        // 输出属性
        {
            // Hashtable key order is unspecified, so attribute order in the output may vary
            // between runs.
            Enumeration enumx = Attributes.keys();
            String strKey = null, strValue = null;

            while (enumx.hasMoreElements()) {
                strKey = (String) enumx.nextElement();
                strValue = (String) Attributes.get(strKey);
                sb.append(" " + strKey + "=\"");
                sb.append(Util.htmlspecialchars(strValue, false, false));
                sb.append("\"");
            }
        }
        sb.append(">");
        sb.append(Util.htmlspecialchars(ParamValue, false, false));
        {
            int iSize = alSubParam.size();
            Param tempParam = null;
            String strSub = null;

            for (int i = 0; i < iSize; i++) {
                tempParam = (Param) alSubParam.get(i);
                strSub = tempParam.getSubXml();
                sb.append(strSub);
            }
        }
        sb.append("</");
        sb.append(ElementName);
        sb.append(">");

        return sb.toString();
    }
}

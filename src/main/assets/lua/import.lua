-- import "pkg.Class" binds a Java class to a global of its simple name, and import "name" of a
-- Lua module (a module of the project's) its require result; import "pkg.*" lets any global name
-- be looked up as a class of that package when it is first used (luaj's luajava).
local packages = {}

setmetatable(_G, { __index = function(_, key)
  for _, pkg in ipairs(packages) do
    local ok, class = pcall(luajava.bindClass, pkg .. "." .. key)
    if ok then
      rawset(_G, key, class)
      return class
    end
  end
end })

function import(name)
  local pkg = name:match("^(.*)%.%*$")
  if pkg then
    packages[#packages + 1] = pkg
  else
    local ok, class = pcall(luajava.bindClass, name)
    if not ok then class = require(name) end
    rawset(_G, name:match("([^%.]+)$"), class)
    return class
  end
end

return import
